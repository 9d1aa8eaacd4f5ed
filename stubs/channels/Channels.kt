// Stand-ins for other Flutter plugins' channel types that ChannelDispatcher implements, and its
// names for the engine's method-call types (the plugins and the engine are not served here).
package channels

import components.CallContext
import core.ResultCallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

typealias MethodCallRequest = MethodCall
typealias MethodResultHolder = MethodChannel.Result

interface StreamHandler {
    fun create(context: CallContext): Any
}

interface PigeonMessageHandler {
    fun onMessage(message: Any?, callback: ResultCallback)
}

interface BasicMessageHandler {
    fun onReply(message: Any?)
}
