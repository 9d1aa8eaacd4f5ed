/*
 * Pairs a geofence registrar with a thin ringer facade. GeofenceManager turns MosqueGeofence
 * records into enter-and-exit geofences and registers them with the caller's initial trigger,
 * routing events to GeofenceBroadcastReceiver. SilentModeController only forwards its two calls to
 * RingerMode, which handles the saving, the access check and the default.
 */
package silentmode

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import clients.Geofence
import com.evvalix.islamer_bani.geofence.GeofenceBroadcastReceiver
import geofencing.MosqueGeofence
import sources.TaskSource
import teltero.RingerMode

/** Registers the mosques' geofences with the device's geofencing service. */
class GeofenceManager(val context: Context, val initialTrigger: Int) {
    val client: TaskSource = TaskSource.get(context)

    /**
     * The PendingIntent is exposed as a Lazy so other code can fetch the same one to remove these
     * geofences. Request code 0 and FLAG_UPDATE_CURRENT make every fetch match the registered
     * intent.
     */
    val pendingIntentProvider: Lazy<PendingIntent> = lazy {
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /** Registers each mosque for enter (1) and exit (2) transitions. */
    fun addGeofences(geofences: List<MosqueGeofence>) {
        // The Int radius is widened to a float, so a radius of 80 is registered as 80.0.
        val request = geofences.map { Geofence(it.id, it.lat, it.lng, it.radius.toFloat(), 1 or 2) }
        // initialTrigger is fixed in the constructor, so every call on one manager registers with
        // the same initial trigger.
        client.addGeofences(request, initialTrigger, pendingIntentProvider.value)
            .addOnSuccessListener { Log.d("GeofenceManager", "Added ${request.size} geofences") }
            .addOnFailureListener { e -> Log.e("GeofenceManager", "Failed to add geofences: ${e.message}") }
    }
}

/**
 * Both calls delegate with no logic of their own, so they behave exactly like
 * RingerMode.setSilentMode and RingerMode.restoreMode.
 */
object SilentModeController {
    /** Saves the current ringer mode and silences the phone when policy access is granted. */
    @JvmStatic
    fun enableSilentMode(context: Context) = RingerMode.setSilentMode(context)

    /** Sets the saved ringer mode, normal (2) when none was saved. */
    @JvmStatic
    fun restoreRingerMode(context: Context) = RingerMode.restoreMode(context)
}
