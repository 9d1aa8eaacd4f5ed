// Stand-in for the webview plugin's error dispatcher (not served here): it logs the error.
package outcomes

import android.util.Log
import pigeon.PigeonException

object PigeonChannelDispatch {
    fun dispatchError(error: PigeonException) {
        Log.e("PigeonChannelDispatch", "${error.code}: ${error.errorMessage} (${error.details})")
    }
}
