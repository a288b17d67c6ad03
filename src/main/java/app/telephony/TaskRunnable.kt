/*
 * Runs one step chosen by kind: only kind 23 acts, completing completer with the result of the
 * SessionUpdater target's updateSessionConfig.
 */
package app.telephony

import camera2.SessionUpdater

import futureadapter.FutureCompleter

// A task whose behaviour is chosen by [kind], run on an executor.
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val completer: FutureCompleter?,
) : Runnable {

    override fun run() {
        when (kind) {
            23 -> completer!!.set((target as SessionUpdater).updateSessionConfig())
        }
    }
}
