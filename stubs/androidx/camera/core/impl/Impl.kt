// Stand-in for the camera library's capture config builder and image reader.
package androidx.camera.core.impl

import android.hardware.camera2.CaptureRequest

import camera2.CompletingCaptureCallback

import cameracore.DelegatingImage
import cameracore.SettableImage

data class CaptureConfig(
    val templateType: Int,
    val useRepeatingSurface: Boolean,
    val options: Map<CaptureRequest.Key<*>, Any?>,
    val callbacks: List<CompletingCaptureCallback>,
) {
    class Builder {
        var templateType = 0
        var useRepeatingSurface = false
        private val options = mutableMapOf<CaptureRequest.Key<*>, Any?>()
        private val callbacks = mutableListOf<CompletingCaptureCallback>()

        fun addImplementationOptions(options: Map<CaptureRequest.Key<*>, Any?>) {
            this.options.putAll(options)
        }

        fun addCameraCaptureCallback(callback: CompletingCaptureCallback) {
            callbacks.add(callback)
        }

        fun build() = CaptureConfig(templateType, useRepeatingSurface, options.toMap(), callbacks.toList())
    }
}

// Image reader: the camera's frames are added to it and it signals its listener.
class ImageReaderProxy(val maxImages: Int, val listener: OnImageAvailableListener) {
    fun interface OnImageAvailableListener {
        fun onImageAvailable(reader: ImageReaderProxy?)
    }

    private val frames = ArrayDeque<SettableImage>()
    private var open = 0

    /**
     * The library's ImageReaderProxy is an interface with no add. Here, add queues the frame and
     * calls the listener at once on the calling thread.
     */
    fun add(image: SettableImage) {
        frames.addLast(image)
        listener.onImageAvailable(this)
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
