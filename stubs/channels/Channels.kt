// Stand-in for another library's factory type that ChannelDispatcher implements (not served here).
package channels

import components.CallContext

interface StreamHandler {
    fun create(context: CallContext): Any
}
