// Stand-in for the camera library's core image types.
package cameracore

import androidx.camera.core.impl.ImageReaderProxy

import concurrent.AsyncResult

/**
 * Images close once, firing callbacks; FrameCounter takes up to pendingCount reader frames,
 * stopping at a null frame.
 */
fun interface ClosedCallback {
    fun onClosed(image: SettableImage?)
}

class Config {
    val resultFuture = AsyncResult()
}

abstract class DelegatingImage {
    abstract fun close()
}

class SettableImage : DelegatingImage() {
    private val closedCallbacks = mutableListOf<ClosedCallback>()
    private var closed = false

    fun addClosedCallback(callback: ClosedCallback) {
        closedCallbacks.add(callback)
    }

    override fun close() {
        if (closed) return
        closed = true
        closedCallbacks.forEach { it.onClosed(this) }
    }
}

class DisplayRotation(val rotationDegrees: Int)

class ImageAcquireException(message: String, cause: Throwable?) : Exception(message, cause)

class FrameCounter {
    val lock = Any()
    var pendingCount = 0
    val images = mutableListOf<DelegatingImage>()

    // Takes up to pendingCount frames, oldest first.
    fun drainImages(reader: ImageReaderProxy?) {
        synchronized(lock) {
            while (pendingCount > 0) {
                images.add(reader!!.acquireNextImage() ?: return)
                pendingCount--
            }
        }
    }
}
