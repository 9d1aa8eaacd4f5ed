// Stand-ins for other Flutter plugins' helpers that ChannelDispatcher calls (the geolocator's
// error codes and listener, the webview plugin's error reporter), and its name for the engine's
// result type. None of these plugins is served here.
package app.bridge

import android.location.Location
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import outcomes.PigeonChannelDispatch
import pigeon.PigeonException

typealias MethodResultSink = MethodChannel.Result

interface LocationListener {
    fun onLocationChanged(location: Location?)

    fun onError(code: Int)
}

object PigeonUtils {
    private val errors = arrayOf(
        "UNKNOWN" to "An unknown error occurred.",
        "PERMISSION_DENIED" to "The user denied the location permission.",
        "LOCATION_UNAVAILABLE" to "The last known location could not be read.",
        "LOCATION_SERVICES_STATUS" to "The location services status could not be read.",
    )

    fun getErrorCode(n: Int): String = errors.getOrElse(n) { errors[0] }.first

    fun getErrorMessage(n: Int): String = errors.getOrElse(n) { errors[0] }.second

    /** Dispatches the error and logs the instance that the Dart side failed to create. */
    fun reportError(error: PigeonException, typeName: String, id: Long) {
        PigeonChannelDispatch.dispatchError(error)
        Log.e("PigeonProxyApiRegistrar", "Failed to create a Dart instance of $typeName with identifier: $id")
    }

    fun reportChannelError(code: String, message: String, details: String, typeName: String, id: Long) =
        reportError(PigeonException(code, message, details), typeName, id)
}
