// Stand-in for AndroidX's callback-to-future adapter.
package futureadapter

import concurrent.AsyncResult

fun interface CompleterAttacher {
    fun attachCompleter(completer: FutureCompleter?): Any?
}

class FutureCompleter {
    val future = AsyncResult()

    fun set(value: Any?) = future.complete(value)

    fun setException(t: Throwable) = future.completeExceptionally(t)

    companion object {
        fun getFuture(attacher: CompleterAttacher): AsyncResult {
            val completer = FutureCompleter()
            // Unlike AndroidX, which fails the future, a throw here escapes.
            attacher.attachCompleter(completer)
            return completer.future
        }
    }
}
