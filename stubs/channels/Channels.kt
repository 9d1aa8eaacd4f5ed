// Stand-ins for other Flutter plugins' channel types that ChannelDispatcher implements (not served
// here).
package channels

import components.CallContext
import core.ResultCallback

interface StreamHandler {
    fun create(context: CallContext): Any
}

interface PigeonMessageHandler {
    fun onMessage(message: Any?, callback: ResultCallback)
}

interface BasicMessageHandler {
    fun onReply(message: Any?)
}
