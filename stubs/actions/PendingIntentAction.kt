// Stand-in for a Google Play services geofencing call on a PendingIntent (not served here).
package actions

import android.app.PendingIntent
import clients.TaskClient
import tasks.TaskResult

class PendingIntentAction(val kind: Int, val pendingIntent: PendingIntent) {
    /** Kind 13 removes the geofences registered with the PendingIntent. */
    fun run(client: TaskClient): TaskResult =
        if (kind == 13) client.removeGeofences(pendingIntent)
        else TaskResult(false, null, UnsupportedOperationException("action $kind"))
}
