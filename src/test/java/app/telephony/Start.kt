/*
 * Builds MainActivity and replays the calls property through its channel, printing each method's
 * answers. Each entry splits at its first space into a method and a JSON object whose keys become
 * the arguments; with no space, the arguments are empty.
 */
package app.telephony

import com.tevlru.tevlru_mobile.MainActivity

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start: MainActivity, then each call of -Dcalls ("method {json};...") through its channel.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every semicolon splits, so no argument may contain one, and blank entries are skipped.
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = call.substringBefore(" ")
            val json = JSONObject(call.substringAfter(" ", "{}"))
            val arguments = json.keys().asSequence().associateWith { json.get(it) }
            val result = RecordingResult()
            activity.channel.send(method, arguments, result)
            // Only answers given before send returns are printed.
            println("$method -> " + result.answers.ifEmpty { listOf("no answer yet") }.joinToString())
        }
    }
}
