// Stand-in for Google Play services' geofencing client interface (not served here).
package clients

import android.app.PendingIntent
import options.TaskOptions
import tasks.TaskResult

/** One geofence: a circle around (lat, lng) and the transitions (1 enter, 2 exit, 4 dwell) it reports. */
class Geofence(val id: String, val lat: Double, val lng: Double, val radius: Float, val transitions: Int)

interface TaskClient {
    fun addGeofences(geofences: List<Geofence>, initialTrigger: Int, pendingIntent: PendingIntent): TaskResult

    fun removeGeofences(pendingIntent: PendingIntent): TaskResult

    fun submit(kind: Int, options: TaskOptions): TaskResult
}
