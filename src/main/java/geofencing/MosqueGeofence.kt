/*
 * Holds one mosque's id, position and whole-number radius, which GeofenceManager widens to a float
 * when it registers the mosque.
 */
package geofencing

data class MosqueGeofence(val id: String, val lat: Double, val lng: Double, val radius: Int)
