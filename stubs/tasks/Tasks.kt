// Stand-in for the Play tasks' listeners.
package tasks

class Completion

interface DoneListener {
    fun onDone(task: Completion)
}

interface SuccessListener {
    fun onResult(result: Any?)
}

interface ErrorListener {
    fun onError(error: Exception?)
}
