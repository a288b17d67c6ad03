/*
 * Hosts the telephony method channel, whose PhoneChannelHandler is registered in onCreate, and
 * places calls as ACTION_CALL intents for a tel: URI, answering true. A result that waits for the
 * CALL_PHONE grant sits in pendingCallResult, with its number in pendingNumber, until
 * onRequestPermissionsResult for request 1001 uses and clears both.
 */
package com.tevlru.tevlru_mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle

import app.telephony.PhoneChannelHandler

import bridge.MethodResult

import channel.MethodChannel

// The start: registers the telephony handler on its channel and answers permission results.
class MainActivity : Activity() {

    var pendingCallResult: MethodResult? = null
    var pendingNumber: String? = null
    val channel = MethodChannel("app/telephony")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channel.setMethodCallHandler(PhoneChannelHandler(this, 0))
    }

    fun placeCall(number: String, result: MethodResult) {
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
        result.success(true)
    }

    fun prepareForCall() {
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        val result = pendingCallResult
        // Other request codes, or a callback with nothing pending, leave both pending fields
        // untouched.
        if (requestCode != 1001 || result == null) return
        // grantResults runs parallel to permissions, so CALL_PHONE is looked up by position; if it
        // is absent from the answer, the call is refused.
        val index = permissions.indexOf(Manifest.permission.CALL_PHONE)
        if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            placeCall(pendingNumber ?: "", result)
        } else {
            result.error("PERMISSION_DENIED", "CALL_PHONE not granted", null)
        }
        pendingCallResult = null
        pendingNumber = null
    }
}
