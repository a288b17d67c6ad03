/*
 * Records each MethodResult call as one line in call order, so tests compare answers as a list;
 * error drops its details.
 */
package app.telephony

import bridge.MethodResult

// Keeps each answer of the channel as text.
class RecordingResult : MethodResult {
    val answers = mutableListOf<String>()

    override fun success(result: Any?) {
        answers += "success: $result"
    }

    override fun error(code: String, message: String?, details: Any?) {
        answers += "error: $code $message"
    }

    override fun notImplemented() {
        answers += "not implemented"
    }
}
