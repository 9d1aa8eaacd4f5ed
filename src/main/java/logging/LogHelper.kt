/*
 * Logs an error under the given tag as the prefix followed directly by the code, so "Error: " and
 * 5 give "Error: 5".
 */
package logging

import android.util.Log

object LogHelper {
    @JvmStatic
    fun logError(code: Int, prefix: String, tag: String) {
        Log.e(tag, prefix + code)
    }
}
