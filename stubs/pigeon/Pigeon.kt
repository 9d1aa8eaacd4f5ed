// Stand-ins for the webview plugin's Pigeon types that ChannelDispatcher names (not served here).
package pigeon

class PigeonException(val code: String, val errorMessage: String?, val details: Any?) :
    RuntimeException(errorMessage)

interface PigeonApi {
    fun release(identifier: Long, callback: Any)
}

/** Holds the API that a request or a string call is released through. */
class InstanceManager(val api: Any)

class PigeonInstanceRequest(val manager: InstanceManager)

class PigeonStringApi(val manager: InstanceManager)

class PigeonCallback(val request: PigeonInstanceRequest)

class PigeonStringCall(val message: String, val api: PigeonStringApi)

class ProxyRequest(val handler: Any)

class InstanceHolder(val id: Long)

class InstanceWrapper(val value: Long)
