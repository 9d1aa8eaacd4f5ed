// Stand-in for the Flutter engine's io.flutter.plugin.common (the engine is not served here):
// a messenger that keeps each channel's handler, method channels and calls, and the handler and
// reply types of message channels. The Dart side is
// whoever calls a channel's handler: the runner or a test.
package io.flutter.plugin.common

import org.json.JSONObject

/** Keeps the method-call handler registered on each channel name. */
open class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface for encoded messages; here it only keeps handlers.
     */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Other non-null argument types give null here, while Flutter's MethodCall.argument throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key) as T?
        else -> null
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** A null handler clears the channel. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}

/** Only the handler and reply types, which other plugins' callbacks implement. */
class BasicMessageChannel private constructor() {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
