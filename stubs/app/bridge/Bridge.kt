// Stand-ins for other Flutter plugins' helpers that ChannelDispatcher calls (the geolocator's
// error code and listener, the webview plugin's error reporter). None of these plugins is served
// here.
package app.bridge

import android.location.Location
import android.util.Log
import outcomes.PigeonChannelDispatch
import pigeon.PigeonException

interface LocationListener {
    fun onLocationChanged(location: Location?)

    fun onError(code: Int)
}

object PigeonUtils {
    fun getErrorCode(n: Int) = "ERROR_$n"

    fun getErrorMessage(n: Int) = "The location request failed with error $n."

    /** Dispatches the error and logs the instance that the Dart side failed to create. */
    fun reportError(error: PigeonException, typeName: String, id: Long) {
        PigeonChannelDispatch.dispatchError(error)
        Log.e("PigeonProxyApiRegistrar", "Failed to create a Dart instance of $typeName with identifier: $id")
    }

    fun reportChannelError(code: String, message: String, details: String, typeName: String, id: Long) =
        reportError(PigeonException(code, message, details), typeName, id)
}
