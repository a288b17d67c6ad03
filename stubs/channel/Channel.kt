// Stand-in for the Flutter engine's method channel: calls reach the registered handler directly.
package channel

import bridge.MethodResult

interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: MethodResult)
}

interface ResultListener {
    fun onKeyEventHandled(message: Any?)
}

class ChannelCall(val method: String, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

/**
 * Flutter's MethodChannel also takes a BinaryMessenger; this one takes only a name.
 */
class MethodChannel(val name: String) {
    private var handler: CallHandler? = null

    fun setMethodCallHandler(handler: CallHandler?) {
        this.handler = handler
    }

    // Sends one call to the handler; its answer goes to [result].
    fun send(method: String, arguments: Any?, result: MethodResult) {
        handler!!.onMethodCall(ChannelCall(method, arguments), result)
    }
}
