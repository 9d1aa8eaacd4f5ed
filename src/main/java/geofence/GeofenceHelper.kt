/*
 * Builds one geofence per mosque map and registers them all in a single addGeofences call. Every
 * transition goes to MosqueGeofenceReceiver through one broadcast PendingIntent. The client is
 * fetched when the helper is built, and the intent is made on first use and reused by later calls.
 */
package geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import clients.Geofence
import com.example.phone_silent_native.MosqueGeofenceReceiver
import sources.TaskSource

/** Registers the plugin's mosque geofences with the device's geofencing service. */
class GeofenceHelper(private val context: Context) {
    val geofencingClient: TaskSource = TaskSource.get(context)

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every registration share one PendingIntent.
     * FLAG_MUTABLE lets the geofencing service add the transition details when it fires.
     */
    val geofencePendingIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, MosqueGeofenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /** Registers each mosque's id, lat and lng with the radius for enter, exit and dwell. */
    fun startGeofences(mosques: List<Map<String, Any>>, radius: Float) {
        val geofences = mosques.map {
            // Each map needs numeric lat and lng, or the cast throws before anything is
            // registered. A missing id becomes the string "null".
            Geofence(it["id"].toString(), (it["lat"] as Number).toDouble(), (it["lng"] as Number).toDouble(), radius, 1 or 2 or 4)
        }
        // Results are only logged, so the caller is never told whether registration succeeded.
        geofencingClient.addGeofences(geofences, 1, geofencePendingIntent)
            .addOnSuccessListener { Log.d("GeofenceHelper", "Added ${geofences.size} geofences") }
            .addOnFailureListener { e -> Log.e("GeofenceHelper", "Failed to add geofences: ${e.message}") }
    }
}
