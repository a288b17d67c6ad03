// Stand-in for the camera library's camera control: only its "operation canceled" exception.
package androidx.camera.core

interface CameraControl {
    class OperationCanceledException(message: String) : Exception(message)
}
