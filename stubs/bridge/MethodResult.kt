// Stand-in for the Flutter engine's method-call result.
package bridge

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
