// Stand-in for the camera library's capture config builder and image reader.
package androidx.camera.core.impl

import android.hardware.camera2.CaptureRequest

import camera2.CompletingCaptureCallback

import cameracore.DelegatingImage
import cameracore.SettableImage

// The "operation canceled" exception.
class u_2(message: String) : Exception(message)

data class CaptureConfig(
    val template: Int,
    val repeating: Boolean,
    val options: Map<CaptureRequest.Key<*>, Any?>,
    val callbacks: List<CompletingCaptureCallback>,
)

// Capture config builder: c is the template, f the repeating flag.
class E_2 {
    var c = 0
    var f = false
    private val options = mutableMapOf<CaptureRequest.Key<*>, Any?>()
    private val callbacks = mutableListOf<CompletingCaptureCallback>()

    fun c(options: Map<CaptureRequest.Key<*>, Any?>) {
        this.options.putAll(options)
    }

    fun b(callback: CompletingCaptureCallback) {
        callbacks.add(callback)
    }

    fun d() = CaptureConfig(c, f, options.toMap(), callbacks.toList())
}

fun interface T_2 {
    fun c(reader: U_2?)
}

// Image reader: the camera's frames are added to it and it signals its listener.
class U_2(val maxImages: Int, val listener: T_2) {
    private val frames = ArrayDeque<SettableImage>()
    private var open = 0

    fun add(image: SettableImage) {
        frames.addLast(image)
        listener.c(this)
    }

    fun acquireNextImage(): DelegatingImage? = take(1)

    // Older queued frames are closed and dropped.
    fun acquireLatestImage(): DelegatingImage? = take(frames.size)

    private fun take(count: Int): DelegatingImage? {
        if (frames.isEmpty()) return null
        check(open < maxImages) { "maxImages ($maxImages) has already been acquired" }
        repeat(count - 1) { frames.removeFirst().close() }
        open++
        return frames.removeFirst().also { it.addClosedCallback { open-- } }
    }
}
