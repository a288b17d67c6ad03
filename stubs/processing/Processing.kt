// Stand-in for the camera library's processing targets.
package processing

import futureadapter.FutureCompleter

class PendingValue {
    var pendingFuture: FutureCompleter? = null
}

class SurfaceOutputEntry {
    var completer: FutureCompleter? = null
}

class StreamTarget(val sensorRotation: Int, val isFrontFacing: Boolean)

class RotationTarget {
    var rotationDegrees = 0
    var targetRotation = 0

    // A targetRotation of -1 keeps the current one.
    fun setRotation(degrees: Int, targetRotation: Int) {
        rotationDegrees = degrees
        if (targetRotation != -1) this.targetRotation = targetRotation
    }
}
