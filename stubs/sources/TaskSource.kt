// Stand-in for the device's geofencing service (Google Play services, not served here): one per
// process, it keeps each registered geofence with its PendingIntent, and report() plays the
// device by sending that PendingIntent with the event filled in.
package sources

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import clients.Geofence
import clients.TaskClient
import location.GeofenceEvent
import options.TaskOptions
import tasks.TaskResult
import java.util.WeakHashMap

class TaskSource private constructor(private val context: Context) : TaskClient {
    private class Registration(val geofence: Geofence, val initialTrigger: Int, val pendingIntent: PendingIntent)

    private val registered = LinkedHashMap<String, Registration>()

    val geofences: List<Geofence> get() = registered.values.map { it.geofence }

    /**
     * Always returns an already succeeded result, with no cap on how many geofences are kept,
     * unlike Play services, which fails once an app passes 100 geofences.
     */
    override fun addGeofences(geofences: List<Geofence>, initialTrigger: Int, pendingIntent: PendingIntent): TaskResult {
        geofences.forEach { registered[it.id] = Registration(it, initialTrigger, pendingIntent) }
        return TaskResult(true, null, null)
    }

    override fun removeGeofences(pendingIntent: PendingIntent): TaskResult {
        registered.values.removeIf { it.pendingIntent == pendingIntent }
        return TaskResult(true, null, null)
    }

    override fun submit(kind: Int, options: TaskOptions): TaskResult =
        options.action?.run(this) ?: TaskResult(false, null, IllegalArgumentException("no action"))

    /**
     * The device reports a transition (or an error code) for a registered geofence. Returns false
     * when no geofence has that id or it was not registered for that transition.
     */
    fun report(id: String, transition: Int, errorCode: Int = -1): Boolean {
        val registration = registered[id] ?: return false
        if (registration.geofence.transitions and transition == 0) return false
        registration.pendingIntent.send(context, 0, GeofenceEvent(errorCode, transition).fillIn(Intent()))
        return true
    }

    companion object {
        private val instances = WeakHashMap<Context, TaskSource>()

        @JvmStatic
        fun get(context: Context): TaskSource =
            instances.getOrPut(context.applicationContext) { TaskSource(context.applicationContext) }
    }
}
