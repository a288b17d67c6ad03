// Stand-in for the camera library's capture-result check.
package callback

import android.hardware.camera2.CaptureResult

import camera2.SessionConstants

class ResultCallback(val kind: Int) {
    // Kind 22: the AE state ends the wait.
    fun check(result: Map<CaptureResult.Key<*>, Any?>): Boolean =
        kind == 22 && result[CaptureResult.CONTROL_AE_STATE] in SessionConstants.trackedStates
}
