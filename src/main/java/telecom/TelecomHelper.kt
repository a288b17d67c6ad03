package telecom

import android.telecom.TelecomManager

object TelecomHelper {
    @Suppress("DEPRECATION", "MissingPermission")
    fun endCall(tm: TelecomManager): Boolean = tm.endCall()
}
