// Stand-in for the Flutter engine's method-call result.
package bridge

import channel.ResultSink

interface MethodResult : ResultSink {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
