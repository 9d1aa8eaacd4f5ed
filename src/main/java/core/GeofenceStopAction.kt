/*
 * Logs a failed geofence removal under the GeofenceManager tag, with the exception's message in
 * the text.
 */
package core

import android.util.Log
import tasks.OnFailureListener

/** Answers the failure of stopGeofencing's removal. */
class GeofenceStopAction(val kind: Int, val target: Any) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("GeofenceManager", "Failed to remove geofences: ${e.message}")
    }
}
