/*
 * Checks, under Robolectric, PhoneChannelHandler in its camera roles: future source for
 * FutureCompleter.getFuture, image-reader listener, close and done callback, configure step and
 * rotation helper. The target and kind given to its constructor pick the role. Each test drives
 * stub camera objects by hand and checks the effect. JUnit makes a new instance per test, so
 * changes to the shared updater last one test only.
 */
package app.telephony

import android.hardware.camera2.CaptureResult
import android.os.SystemClock

import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ImageReaderProxy

import camera2.AeController
import camera2.SessionUpdater
import camera2.WaitRequest
import camera2.ZslControl

import cameracore.ClosedCallback
import cameracore.Config
import cameracore.DelegatingImage
import cameracore.DisplayRotation
import cameracore.FrameCounter
import cameracore.ImageAcquireException
import cameracore.SettableImage

import capture.RepeatingStartWaiter

import concurrent.AsyncResult

import futureadapter.FutureCompleter

import futures.ResolvedFuture

import handles.CloseableHandle

import processing.PendingValue
import processing.RotationTarget
import processing.StreamTarget
import processing.SurfaceOutputEntry

import provider.ImageConfig

import support.ExecutorProvider

import tasks.Completion

import java.util.concurrent.ExecutionException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val updater = SessionUpdater(ExecutorProvider.get())

    private fun future(target: Any?, kind: Int) = FutureCompleter.getFuture(PhoneChannelHandler(target, kind))

    private fun aeState(state: Int) = mapOf<CaptureResult.Key<*>, Any?>(CaptureResult.CONTROL_AE_STATE to state)

    /**
     * Kind 1 passes on the delegate's value, yet cancelling its future leaves the delegate
     * running.
     */
    @Test
    fun kind1TakesTheDelegateResultWithoutCancellingIt() {
        val delegate = AsyncResult()
        val future = future(delegate, 1)
        delegate.complete("frame")
        assertEquals("frame", future.get())
        val running = AsyncResult()
        future(running, 1).cancel(true)
        assertFalse(running.isDone)
    }

    /**
     * Kinds 2, 3 and 4 store their completer on the target, so setting that field completes the
     * matching future; the !! fails if none was stored.
     */
    @Test
    fun completersKeptOnTargetsCompleteTheirFutures() {
        val value = PendingValue()
        val output = SurfaceOutputEntry()
        val waiter = RepeatingStartWaiter()
        val futures = listOf(future(value, 2), future(output, 3), future(waiter, 4))
        value.pendingFuture!!.set(1)
        output.completer!!.set(2)
        waiter.completer!!.set(3)
        assertEquals(listOf(1, 2, 3), futures.map { it.get() })
    }

    /**
     * Kind 18 queues exactly one task on the updater's executor and stays open until that task
     * runs. It then holds 1, because updateSessionConfig raises its count from 0.
     */
    @Test
    fun kind18UpdatesTheSessionOnItsExecutor() {
        val tasks = mutableListOf<Runnable>()
        val future = future(SessionUpdater { tasks += it }, 18)
        assertFalse(future.isDone)
        tasks.single().run()
        assertEquals(1, future.get())
    }

    /**
     * Kind 20 sets triggered even while metering is inactive, where the future fails with the
     * inactive message, and completes with null once active. getNow gives back its argument while
     * the future is open, so null means done. The builder's handler completes once a config built
     * from it is submitted, since submitRequests fires its callbacks.
     */
    @Test
    fun precaptureAndStillCaptureCompleteWhenSubmitted() {
        val inactive = AeController(updater)
        val failed = future(inactive, 20)
        assertEquals("Camera is not active.", assertThrows(ExecutionException::class.java) { failed.get() }.cause!!.message)
        assertTrue(inactive.precaptureState.triggered)
        updater.meteringControl.active = true
        val active = AeController(updater)
        assertNull(future(active, 20).getNow("pending"))
        assertTrue(active.precaptureState.triggered)

        val builder = CaptureConfig.Builder()
        val still = FutureCompleter.getFuture(PhoneChannelHandler(null, builder))
        updater.submitRequests(listOf(builder.build()))
        assertNull(still.getNow("pending"))
    }

    /**
     * A SEARCHING result leaves apply(true)'s future open, and the first tracked state, CONVERGED
     * here, completes it with that result. The updater then drops that waiter. The second waiter
     * first sees a result after sleep(100) has reached the 100 ms timeout, so it gives null.
     * apply(false) gives ResolvedFuture.EMPTY at once, and kind 8 returns the Config's own
     * resultFuture.
     */
    @Test
    fun waitForAeStateEndsOnTrackedStateOrTimeout() {
        val request = PhoneChannelHandler(WaitRequest(100, updater), 21)
        val found = request.apply(true)!!
        updater.onCaptureResult(aeState(CaptureResult.CONTROL_AE_STATE_SEARCHING))
        assertFalse(found.isDone)
        updater.onCaptureResult(aeState(CaptureResult.CONTROL_AE_STATE_CONVERGED))
        assertEquals(aeState(CaptureResult.CONTROL_AE_STATE_CONVERGED), found.get())
        val timedOut = request.apply(true)!!
        SystemClock.sleep(100)
        updater.onCaptureResult(aeState(CaptureResult.CONTROL_AE_STATE_SEARCHING))
        assertNull(timedOut.getNow("pending"))

        assertSame(ResolvedFuture.EMPTY, request.apply(false))
        val config = Config()
        assertSame(config.resultFuture, PhoneChannelHandler(config, 8).apply(null))
    }

    /**
     * With a Context, configure stores the Config in ImageConfig.instance, completes the config's
     * resultFuture with the context and returns that instance.
     */
    @Test
    fun configureHandsTheContextToTheSharedConfig() {
        val context = RuntimeEnvironment.getApplication()
        val config = Config()
        assertSame(ImageConfig.instance, PhoneChannelHandler(context, 0).configure(config))
        assertSame(config, ImageConfig.instance.config)
        assertSame(context, config.resultFuture.get())
    }

    /**
     * Traced with maxImages 1, first is acquired. older's signal then fails while first is open,
     * giving an IllegalStateException cause. After first closes, the handler takes the latest
     * frame, newest, closing older on the way. The final signal on an empty reader adds null,
     * which only onFailure with no cause can add.
     */
    @Test
    fun kind0HandsTheNewestFrameOrTheFailure() {
        val got = mutableListOf<Any?>()
        val handler = PhoneChannelHandler(object : ImageListener {
            override fun onImage(image: DelegatingImage) {
                got += image
            }

            override fun onFailure(e: ImageAcquireException) {
                got += e.cause?.javaClass
            }
        }, 0)
        val reader = ImageReaderProxy(1, handler)
        val (first, older, newest) = List(3) { SettableImage() }
        older.addClosedCallback { got += "older closed" }
        reader.add(first)
        reader.add(older)
        first.close()
        reader.add(newest)
        handler.onImageAvailable(reader)
        assertEquals(listOf(first, IllegalStateException::class.java, "older closed", newest, null), got)
    }

    /**
     * Traced with capacity 1 and maxImages 2, images[1] pushes images[0] out, which closes it.
     * images[1] is dequeued but never closed, so once images[2] is taken two frames are open and
     * images[3] cannot be acquired. The buffer keeps images[2] only, and no exception reaches the
     * test.
     */
    @Test
    fun kind25KeepsTheNewestFrameInTheRingBuffer() {
        val zsl = ZslControl(1)
        val handler = PhoneChannelHandler(zsl, 25)
        val images = List(4) { SettableImage() }
        val closed = mutableListOf<SettableImage?>()
        images[0].addClosedCallback { closed += it }
        val reader = ImageReaderProxy(2, handler)
        handler.onImageAvailable(reader)
        reader.add(images[0])
        reader.add(images[1])
        assertEquals(listOf(images[0]), closed)
        assertSame(images[1], zsl.ringBuffer.dequeue())
        reader.add(images[2])
        reader.add(images[3])
        assertSame(images[2], zsl.ringBuffer.dequeue())
        assertNull(zsl.ringBuffer.dequeue())
    }

    /**
     * Kind 4 drains each signalled frame into the FrameCounter, so both arrive in order and
     * pendingCount ends at 0; maxImages 2 lets both stay open.
     */
    @Test
    fun otherKindsDrainEachSignalledFrameInOrder() {
        val counter = FrameCounter()
        val reader = ImageReaderProxy(2, PhoneChannelHandler(counter, 4))
        val images = List(2) { SettableImage() }
        images.forEach(reader::add)
        assertEquals(images, counter.images)
        assertEquals(0, counter.pendingCount)
    }

    /**
     * SettableImage runs its callbacks once, so closed holds image once, whether onDone or the
     * later close closed it. Kind 9 closes its handle on onDone.
     */
    @Test
    fun closedImagesAndDoneTasksAreHandedOn() {
        val closed = mutableListOf<SettableImage?>()
        val image = SettableImage()
        image.addClosedCallback(PhoneChannelHandler(ClosedCallback { closed += it }, 0))
        PhoneChannelHandler(image, 0).onDone(Completion())
        image.close()
        assertEquals(listOf(image), closed)
        var resourceClosed = false
        PhoneChannelHandler(CloseableHandle { resourceClosed = true }, 9).onDone(Completion())
        assertTrue(resourceClosed)
    }

    /**
     * Both targets carry 90; at display rotation 0 the one built with false gets 270 and the one
     * built with true gets 90.
     */
    @Test
    fun applyRotationSetsTheRelativeRotation() {
        val back = RotationTarget()
        val front = RotationTarget()
        val targets = mapOf(StreamTarget(90, false) to back, StreamTarget(90, true) to front)
        PhoneChannelHandler(targets, 0).applyRotation(DisplayRotation(0))
        assertEquals(listOf(270, 90), listOf(back.rotationDegrees, front.rotationDegrees))
    }
}
