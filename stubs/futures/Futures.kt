// Stand-in for the camera library's future helpers.
package futures

import concurrent.AsyncResult

import futureadapter.FutureCompleter

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Delegate outcomes reach the completer; optionally, cancelling the completer's future also
 * cancels the delegate.
 */
fun interface AsyncTransform {
    fun apply(input: Any?): AsyncResult?
}

object FutureUtils {
    fun propagate(
        propagateCancellation: Boolean,
        delegate: AsyncResult?,
        completer: FutureCompleter?,
        executor: Executor,
    ) {
        delegate!!.whenCompleteAsync({ value, error ->
            if (error == null) completer!!.set(value) else completer!!.setException(error)
        }, executor)
        if (propagateCancellation) {
            completer!!.future.whenComplete { _, _ ->
                if (completer.future.isCancelled) delegate.cancel(true)
            }
        }
    }
}

object ResolvedFuture {
    val EMPTY: AsyncResult = CompletableFuture.completedFuture(null)
}
