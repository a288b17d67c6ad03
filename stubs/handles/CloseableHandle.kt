// Stand-in for a handle that closes its resource once a task is done.
package handles

class CloseableHandle(val resource: AutoCloseable) {
    fun close() = resource.close()
}
