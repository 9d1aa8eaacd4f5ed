// Stand-ins for other Flutter plugins' types that ChannelDispatcher names (not served here).
package components

import io.flutter.plugin.common.MethodChannel

typealias MethodResultListener = MethodChannel.MethodCallHandler

class CallContext
