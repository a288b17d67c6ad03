/*
 * Checks PhoneChannelHandler in three roles: a task listener that answers a channel result, the
 * receiver that hands input-method content to a Resolver, and a key-event reply. Posted answers
 * wait until the test idles Robolectric's main looper.
 */
package app.telephony

import android.content.ClipDescription
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputContentInfo

import inputcontent.ContentHolder
import inputcontent.ContentInfoSource

import keyevent.KeyEventCallback

import sinks.DeferredSink
import sinks.FailureSink
import sinks.ImmediateSink

import viewcompat.ContentPayload

import widget.Resolver

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksContentTest {
    /**
     * Kind 10 answers at once and kind 11 only after the main looper runs, so "now" is recorded
     * before "later" though later was sent first. The failure sink reports the exception's
     * message, or, for a message-less Exception, its toString, the class name.
     */
    @Test
    fun taskListenersAnswerTheChannel() {
        val result = RecordingResult()
        PhoneChannelHandler(DeferredSink(result), 11).onResult("later")
        PhoneChannelHandler(ImmediateSink(result), 10).onResult("now")
        assertEquals(listOf("success: now"), result.answers)
        shadowOf(Looper.getMainLooper()).idle()
        val failure = PhoneChannelHandler(FailureSink(result, "TASK_FAILED"), 0)
        failure.onError(Exception("boom"))
        failure.onError(Exception())
        val errors = listOf("error: TASK_FAILED boom", "error: TASK_FAILED java.lang.Exception")
        assertEquals(listOf("success: now", "success: later") + errors, result.answers)
    }

    @Test
    fun commitContentHandsTheClipToTheResolver() {
        val description = ClipDescription("photo", arrayOf("image/png"))
        val info = InputContentInfo(Uri.parse("content://media/1"), description, Uri.parse("https://example.com/1"))
        val holder = ContentHolder(ContentInfoSource(info))
        var received: ContentPayload? = null
        // The resolver keeps the payload and returns null, for which commitContent answers true.
        // The payload carries the content URI as its clip item, source 2, the link URI and the
        // InputContentInfo in its extras.
        assertTrue(PhoneChannelHandler(Resolver { received = it; null }, 0).commitContent(holder, 1, null))
        val payload = received!!
        assertEquals(info.contentUri, payload.clip.getItemAt(0).uri)
        assertEquals(2, payload.source)
        assertEquals(info.linkUri, payload.linkUri)
        val key = "androidx.core.view.extra.INPUT_CONTENT_INFO"
        assertSame(info, payload.extras!!.getParcelable(key, InputContentInfo::class.java))

        // A resolver that returns the payload, here with flags 0, makes commitContent answer
        // false.
        assertFalse(PhoneChannelHandler(Resolver { it }, 0).commitContent(holder, 0, null))
        // Without content info the read grant cannot be asked for.
        assertFalse(PhoneChannelHandler(Resolver { null }, 0).commitContent(ContentHolder("none"), 1, null))
    }

    /**
     * Each reply yields one callback value: true from the handled field, and false for a null
     * message or an object without that field.
     */
    @Test
    fun keyEventReplyCompletesOnceWithHandled() {
        val handled = mutableListOf<Boolean>()
        val reply = PhoneChannelHandler(PhoneChannelHandler(KeyEventCallback { handled += it }, 0), 0)
        reply.onKeyEventHandled(JSONObject("{\"handled\":true}"))
        reply.onKeyEventHandled(null)
        reply.onKeyEventHandled(JSONObject())
        assertEquals(listOf(true, false, false), handled)
    }
}
