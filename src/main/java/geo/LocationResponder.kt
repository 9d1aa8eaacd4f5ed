/*
 * Logs one fixed success line under the GeofenceManager tag, whatever result it is given.
 */
package geo

import android.util.Log

/** Answers the success of stopGeofencing's removal. */
class LocationResponder(val kind: Int, val target: Any) {
    fun respond(result: Any?) {
        Log.d("GeofenceManager", "Geofences removed")
    }
}
