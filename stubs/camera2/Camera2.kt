// Stand-in for the camera library's camera2 control; submitRequests stands in for the device.
package camera2

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureResult
import android.os.SystemClock

import androidx.camera.core.impl.CaptureConfig

import app.telephony.PhoneChannelHandler

import callback.ResultCallback

import cameracore.DelegatingImage

import futureadapter.FutureCompleter

import java.util.concurrent.Executor

class SessionUpdater(val executor: Executor) {
    val meteringControl = MeteringControl(this)
    private val listeners = mutableListOf<ResultWaiter>()
    private var updates = 0

    fun addListener(listener: ResultWaiter) {
        listeners.add(listener)
    }

    // Each listener gets the result; those that are done with it are dropped.
    fun onCaptureResult(result: Map<CaptureResult.Key<*>, Any?>) {
        listeners.removeAll { it.onCaptureResult(result) }
    }

    fun updateSessionConfig() = ++updates

    fun submitRequests(configs: List<CaptureConfig>) {
        configs.forEach { config -> config.callbacks.forEach { it.onCaptureCompleted() } }
    }
}

class MeteringControl(val control: SessionUpdater) {
    var active = false
    var template = CameraDevice.TEMPLATE_PREVIEW
}

class PrecaptureState {
    var triggered = false
}

class AeController(val cameraControl: SessionUpdater) {
    val precaptureState = PrecaptureState()
}

class CompletingCaptureCallback(val completer: FutureCompleter?, val kind: Int) {
    fun onCaptureCompleted() {
        completer!!.set(null)
    }
}

class WaitRequest(val timeout: Long, val updater: SessionUpdater)

class ResultWaiter(val timeout: Long, val callback: ResultCallback) {
    // Declared before future, which sets it.
    var completer: FutureCompleter? = null
    val future = FutureCompleter.getFuture(PhoneChannelHandler(this, 23))
    private val start = SystemClock.elapsedRealtime()

    // True when done: with the result that passes the check, or with null after the timeout.
    fun onCaptureResult(result: Map<CaptureResult.Key<*>, Any?>): Boolean {
        if (callback.check(result)) {
            completer!!.set(result)
        } else if (SystemClock.elapsedRealtime() - start >= timeout) {
            completer!!.set(null)
        } else {
            return false
        }
        return true
    }
}

object SessionConstants {
    val trackedStates = setOf(
        CaptureResult.CONTROL_AE_STATE_CONVERGED,
        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
        CaptureResult.CONTROL_AE_STATE_LOCKED,
    )
}

class RingBuffer(val capacity: Int) {
    private val images = ArrayDeque<DelegatingImage>()

    // When full, the oldest image is closed and dropped.
    fun enqueue(image: DelegatingImage) {
        if (images.size >= capacity) images.removeFirst().close()
        images.addLast(image)
    }

    fun dequeue(): DelegatingImage? = images.removeFirstOrNull()
}

class ZslControl(capacity: Int) {
    val ringBuffer = RingBuffer(capacity)
}
