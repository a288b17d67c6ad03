// Stand-in for the Flutter engine's key-event reply.
package keyevent

fun interface KeyEventCallback {
    fun complete(handled: Boolean)
}
