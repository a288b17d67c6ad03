// Stand-in for the plugin's task-to-channel answers; each wraps a MethodResult.
package sinks

import android.os.Handler
import android.os.Looper

import bridge.MethodResult

/**
 * Each sink forwards one outcome to its MethodResult.
 */
class ImmediateSink(val result: MethodResult) {
    fun deliver(value: Any?) = result.success(value)
}

class DeferredSink(val result: MethodResult) {
    fun deliver(value: Any?) {
        Handler(Looper.getMainLooper()).post { result.success(value) }
    }
}

class FailureSink(val result: MethodResult, val code: String) {
    fun deliver(message: String) = result.error(code, message, null)
}
