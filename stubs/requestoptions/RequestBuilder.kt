// Stand-in for the camera library's capture request options builder.
package requestoptions

import android.hardware.camera2.CaptureRequest

class RequestBuilder {
    private val options = mutableMapOf<CaptureRequest.Key<*>, Any?>()

    fun <T> set(key: CaptureRequest.Key<T>, value: T) {
        options[key] = value
    }

    fun build(): Map<CaptureRequest.Key<*>, Any?> = options.toMap()
}
