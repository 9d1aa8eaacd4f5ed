// Stand-ins for the webview plugin's proxy registry callbacks (not served here).
package registry

interface ProxyRegistryCallback {
    fun onSuccess()

    fun onFailure(e: Exception?)
}

interface ProxyRegistryHandler {
    fun onSuccess(result: Any?)

    fun onFailure(e: Exception?)
}
