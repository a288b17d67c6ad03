/*
 * Drives MainActivity's telephony channel under Robolectric and checks each method's answers and
 * effects: started intents, permission requests, audio, Bluetooth and telecom state, the dialer
 * role and actions on the tracked call. Shadowed system services stand in for the device. send
 * collects the answers given before it returns, check expects exactly one, and makeDefaultDialer
 * has the shadow TelecomManager name this app's package.
 */
package app.telephony

import android.Manifest.permission.ANSWER_PHONE_CALLS
import android.Manifest.permission.CALL_PHONE
import android.app.role.RoleManager
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.provider.Settings
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

import calls.CallService

import com.android.internal.telecom.IInCallAdapter
import com.tevlru.tevlru_mobile.MainActivity

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TelephonyChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    private fun send(method: String, arguments: Map<String, Any?>? = null) =
        RecordingResult().also { activity.channel.send(method, arguments, it) }.answers

    private fun check(answer: String, method: String, arguments: Map<String, Any?>? = null) =
        assertEquals(listOf(answer), send(method, arguments))

    /**
     * Takes a started intent off Robolectric's record, so the same one is not returned twice; null
     * means none is left.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun makeDefaultDialer() =
        shadowOf(activity.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(activity.packageName)

    /**
     * With CALL_PHONE granted, makeCall answers at once and starts ACTION_CALL with the number as
     * a tel: URI.
     */
    @Test
    fun makeCallWithPermissionPlacesTheCall() {
        app.grantPermissions(CALL_PHONE)
        check("success: true", "makeCall", mapOf("number" to "555"))
        val intent = started()!!
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:555", intent.dataString)
    }

    /**
     * Without the grant, makeCall asks for CALL_PHONE and ANSWER_PHONE_CALLS under code 1001 and
     * answers nothing yet; the permission result then places the call. A denied result answers
     * PERMISSION_DENIED, even for a call sent with no arguments, and clears pendingCallResult.
     */
    @Test
    fun makeCallWithoutPermissionAnswersOnThePermissionResult() {
        val granted = RecordingResult()
        activity.channel.send("makeCall", mapOf("number" to "555"), granted)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(CALL_PHONE, ANSWER_PHONE_CALLS), request.requestedPermissions.toList())
        assertEquals(listOf<String>(), granted.answers)
        // The test delivers the permission result by calling the callback itself.
        activity.onRequestPermissionsResult(1001, arrayOf(CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("success: true"), granted.answers)
        assertEquals("tel:555", started()!!.dataString)

        val denied = RecordingResult()
        activity.channel.send("makeCall", null, denied)
        activity.onRequestPermissionsResult(1001, arrayOf(CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("error: PERMISSION_DENIED CALL_PHONE not granted"), denied.answers)
        assertNull(activity.pendingCallResult)
    }

    /**
     * Each query follows shadowed state. hasCallPermission follows the grant and getCallState the
     * lower-cased TelephonyManager state. isDefaultDialer follows the shadow's default dialer
     * package, and isBluetoothHfpConnected the enabled adapter's headset connection. An unknown
     * method answers not implemented.
     */
    @Test
    fun answersStateQueries() {
        check("success: false", "hasCallPermission")
        app.grantPermissions(CALL_PHONE)
        check("success: true", "hasCallPermission")

        check("success: idle", "getCallState")
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        check("success: ringing", "getCallState")

        assertEquals("com.tevlru.tevlru_mobile", activity.packageName)
        check("success: false", "isDefaultDialer")
        makeDefaultDialer()
        check("success: true", "isDefaultDialer")

        check("success: false", "isBluetoothHfpConnected")
        val adapter = shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setEnabled(true)
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        check("success: true", "isBluetoothHfpConnected")

        check("not implemented", "dialTwice")
    }

    /**
     * Both answer null: setSpeakerphone turns the AudioManager speakerphone on, and
     * openBluetoothSettings starts the Bluetooth settings screen.
     */
    @Test
    fun changesAudioAndOpensSettings() {
        check("success: null", "setSpeakerphone", mapOf("on" to true))
        assertTrue(activity.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        check("success: null", "openBluetoothSettings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started()!!.action)
    }

    /**
     * Without the role, the request starts a role request for result with code 1002. Once the role
     * is held and the app is the default dialer, the test expects no new started activity; the
     * middle send's answer goes unchecked.
     */
    @Test
    fun requestDefaultDialerAsksForTheRoleUnlessHeld() {
        check("success: null", "requestDefaultDialer")
        assertEquals(1002, shadowOf(activity).nextStartedActivityForResult.requestCode)
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        send("requestDefaultDialer")
        makeDefaultDialer()
        check("success: null", "requestDefaultDialer")
        assertNull(started())
    }

    /**
     * A reflected Call gets an InCallAdapter whose binder proxy records method names, and
     * CallService.onCallAdded makes it the tracked call. answerCall and endCall then reach the
     * adapter as answerCall and disconnectCall, and the volume stream ends at STREAM_VOICE_CALL.
     * After onCallRemoved nothing is tracked, so answerCall answers false.
     */
    @Test
    fun answerAndEndActOnTheTrackedCall() {
        val actions = mutableListOf<String>()
        val adapter = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            actions += method.name
            // The recorded methods return nothing, so the proxy returns null.
            null
        } as IInCallAdapter
        val call = ReflectionHelpers.callConstructor(Call::class.java)
        ReflectionHelpers.setField(call, "mTelecomCallId", "call-1")
        shadowOf(call).setInCallAdapter(InCallAdapter(adapter))
        val service = Robolectric.buildService(CallService::class.java).get()
        service.onCallAdded(call)

        check("success: true", "answerCall")
        check("success: true", "endCall")
        assertEquals(listOf("answerCall", "disconnectCall"), actions)
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
        service.onCallRemoved(call)
        check("success: false", "answerCall")
    }

    /**
     * With no tracked call, endCall goes through TelecomManager. It answers NO_PERMISSION without
     * ANSWER_PHONE_CALLS and true with it. Once the telecom service is removed from the base
     * context, it answers END_FAILED with a message.
     */
    @Test
    fun endCallWithoutTrackedCallGoesThroughTelecom() {
        check("error: NO_PERMISSION ANSWER_PHONE_CALLS not granted", "endCall")
        app.grantPermissions(ANSWER_PHONE_CALLS)
        check("success: true", "endCall")
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.TELECOM_SERVICE)
        assertTrue(send("endCall").single().startsWith("error: END_FAILED "))
    }
}
