/*
 * Keeps the one call this app's InCallService holds, and wraps RoleManager's dialer-role calls.
 * CallService writes each added call into CallTracker's volatile field, so readers on other
 * threads see the newest one, and clears it again on removal. currentCall and stateName serve code
 * that acts on or reports that call.
 */
package calls

import android.app.role.RoleManager
import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService

// The call that the app's InCallService was last given and not yet told removed.
object CallTracker {
    @Volatile
    internal var call: Call? = null

    fun currentCall(): Call? = call

    fun stateName(state: Int): String = when (state) {
        Call.STATE_NEW -> "NEW"
        Call.STATE_DIALING -> "DIALING"
        Call.STATE_RINGING -> "RINGING"
        Call.STATE_HOLDING -> "HOLDING"
        Call.STATE_ACTIVE -> "ACTIVE"
        Call.STATE_DISCONNECTED -> "DISCONNECTED"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "SELECT_PHONE_ACCOUNT"
        Call.STATE_CONNECTING -> "CONNECTING"
        Call.STATE_DISCONNECTING -> "DISCONNECTING"
        Call.STATE_PULLING_CALL -> "PULLING_CALL"
        Call.STATE_AUDIO_PROCESSING -> "AUDIO_PROCESSING"
        Call.STATE_SIMULATED_RINGING -> "SIMULATED_RINGING"
        else -> "UNKNOWN($state)"
    }
}

// Feeds CallTracker while the app is the default dialer.
class CallService : InCallService() {
    override fun onCallAdded(call: Call) {
        CallTracker.call = call
    }

    override fun onCallRemoved(call: Call) {
        // Clears only when the removed call is the tracked one, so removing an older call after a
        // newer one was added keeps the newer call.
        if (CallTracker.call == call) CallTracker.call = null
    }
}

object RoleHelper {
    fun isRoleHeld(rm: RoleManager?): Boolean = rm!!.isRoleHeld(RoleManager.ROLE_DIALER)

    fun createRoleRequestIntent(rm: RoleManager?): Intent = rm!!.createRequestRoleIntent(RoleManager.ROLE_DIALER)
}
