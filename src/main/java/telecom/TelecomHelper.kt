/*
 * Ends the ongoing call through TelecomManager's deprecated endCall.
 */
package telecom

import android.telecom.TelecomManager

object TelecomHelper {
    @Suppress("DEPRECATION")
    fun endCall(tm: TelecomManager): Boolean = tm.endCall()
}
