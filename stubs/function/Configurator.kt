// Stand-in for the camera library's function type.
package function

fun interface Configurator {
    fun configure(input: Any?): Any?
}
