/*
 * Routes calls from many callback interfaces through one class, choosing the branch by the integer
 * kind given at construction and casting target to the type that kind expects. A kind and a target
 * of the wrong type fail with a ClassCastException or a NullPointerException from the !! casts.
 * The camera paths attach future completers to waiters, fire an auto-exposure precapture trigger,
 * take images from readers, and push normalized rotations to outputs. Other paths forward IME
 * content commits, sink deliveries, handle closing and key-event replies. onMethodCall dispatches
 * phone, audio, Bluetooth and default-dialer requests from a MainActivity target, and most of its
 * branches reply to the result before returning.
 */
package app.telephony

import support.CameraLog
import support.ExecutorProvider
import support.PermissionHelper

import keyevent.KeyEventCallback

import viewcompat.ContentCommitter
import viewcompat.ContentInfoBuilder
import viewcompat.LegacyContentInfoBuilder

import android.Manifest
import android.app.role.RoleManager
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.TelephonyManager
import android.util.Log
import android.view.ContentInfo
import android.view.inputmethod.InputConnection

import androidx.camera.core.CameraControl.OperationCanceledException
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.ImageReaderProxy

import com.tevlru.tevlru_mobile.MainActivity

import java.util.Collections

import org.json.JSONException
import org.json.JSONObject

import camera2.AeController
import camera2.CompletingCaptureCallback
import camera2.MeteringControl
import camera2.ResultWaiter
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

import futureadapter.CompleterAttacher
import futureadapter.FutureCompleter

import tasks.Completion
import tasks.DoneListener
import tasks.ErrorListener
import tasks.SuccessListener

import channel.CallHandler
import channel.ChannelCall
import channel.ResultListener

import function.Configurator

import futures.AsyncTransform
import futures.FutureUtils
import futures.ResolvedFuture

import provider.ImageConfig

import startup.ContextInitializer

import widget.Resolver

import inputcontent.ContentHolder
import inputcontent.ContentInfoSource

import processing.PendingValue
import processing.RotationTarget
import processing.StreamTarget
import processing.SurfaceOutputEntry

import capture.RepeatingStartWaiter

import callback.ResultCallback

import concurrent.AsyncResult

import sinks.DeferredSink
import sinks.FailureSink
import sinks.ImmediateSink

import handles.CloseableHandle

import requestoptions.RequestBuilder

import calls.CallTracker
import calls.RoleHelper

import telecom.TelecomHelper

import bridge.MethodResult

// Shared callback whose behaviour is chosen by [kind]; [target] is the object it acts on.
class PhoneChannelHandler(
    val target: Any?,
    val kind: Int,
) : ImageReaderProxy.OnImageAvailableListener,
    CompleterAttacher,
    CallHandler,
    Configurator,
    AsyncTransform,
    DoneListener,
    SuccessListener,
    ErrorListener,
    ResultListener,
    ClosedCallback {

    /**
     * Ignores request and keeps only the builder, so this instance runs the kind 22 branch of
     * attachCompleter and adds a completing capture callback to that builder.
     */
    constructor(request: WaitRequest?, builder: CaptureConfig.Builder?) : this(builder, 22)

    /**
     * Stores the completer on the object for this kind or starts work that completes it later, and
     * returns a string tag naming the operation. Any kind not listed here falls through to the
     * RepeatingStartWaiter branch.
     */
    override fun attachCompleter(completer: FutureCompleter?): Any? {
        val t = target
        when (kind) {
            1 -> {
                // Passes the delegate's outcome to the completer through FutureUtils.propagate,
                // which runs on the executor from ExecutorProvider.
                val delegate = t as AsyncResult?
                FutureUtils.propagate(
                    false,
                    delegate,
                    completer,
                    ExecutorProvider.get(),
                )
                return "nonCancellationPropagating[$delegate]"
            }

            2 -> {
                // The completer is only stored here, and the PendingValue completes it later
                // through pendingFuture.
                val settableFuture = t as PendingValue?
                settableFuture!!.pendingFuture = completer
                return "SettableFuture hashCode: " + settableFuture.hashCode()
            }

            3 -> {
                val impl = t as SurfaceOutputEntry?
                impl!!.completer = completer
                return "SurfaceOutputImpl close future complete"
            }

            18 -> {
                // Nothing is completed on this thread: the updater and the completer go to a kind
                // 23 TaskRunnable that is queued on the updater's own executor.
                val updater = t as SessionUpdater?
                updater!!.executor.execute(TaskRunnable(23, updater, completer))
                return "updateSessionConfigAsync"
            }

            20 -> {
                // When metering is inactive the future fails at once with
                // OperationCanceledException. Otherwise a single request carrying the precapture
                // START trigger is submitted, and its callback completes the future.
                val aeController = t as AeController?
                val meteringControl: MeteringControl = aeController!!.cameraControl.meteringControl
                if (!meteringControl.active) {
                    completer!!.setException(OperationCanceledException("Camera is not active."))
                } else {
                    val builder = CaptureConfig.Builder()
                    builder.templateType = meteringControl.template
                    // The trigger request uses the template of the metering control and goes to
                    // the repeating surfaces rather than to a separate output.
                    builder.useRepeatingSurface = true
                    val options = RequestBuilder()
                    options.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
                    builder.addImplementationOptions(options.build())
                    // Mode 1 of the completing callback ties the completer to this trigger
                    // request, while the still-capture branch below uses mode 0.
                    val callback = CompletingCaptureCallback(completer, 1)
                    builder.addCameraCaptureCallback(callback)
                    val configs = Collections.singletonList(builder.build())
                    meteringControl.control.submitRequests(configs)
                }
                // Runs after either branch, so the flag is set even when the future has already
                // failed because metering was inactive.
                aeController.precaptureState.triggered = true
                return "AePreCapture"
            }

            22 -> {
                val builder = t as CaptureConfig.Builder?
                val captureCallback = CompletingCaptureCallback(completer, 0)
                builder!!.addCameraCaptureCallback(captureCallback)
                return "submitStillCapture"
            }

            23 -> {
                val resultWaiter = t as ResultWaiter?
                resultWaiter!!.completer = completer
                return "waitFor3AResult"
            }

            else -> {
                val waiter = t as RepeatingStartWaiter?
                waiter!!.completer = completer
                return "WaitForRepeatingRequestStart[$waiter]"
            }
        }
    }

    /**
     * Passes the close notification straight on to the target's own ClosedCallback.
     */
    override fun onClosed(image: SettableImage?) {
        (target as ClosedCallback?)!!.onClosed(image)
    }

    /**
     * The input Config is stored on the shared ImageConfig instance before
     * ContextInitializer.initialize runs, and that same instance is returned. A non-Config input
     * throws ClassCastException before anything is stored.
     */
    override fun configure(input: Any?): Any? {
        val context = target as Context?
        val provider = ImageConfig.instance
        provider.config = input as Config?
        ContextInitializer.initialize(context)
        return provider
    }

    /**
     * Wraps the holder's content URI in a ClipData, builds a content info tagged as coming from an
     * input method, and commits it to the Resolver target. Returns true only when commitClip
     * returns null.
     */
    fun commitContent(
        holder: ContentHolder?,
        flags: Int,
        extras: Bundle?,
    ): Boolean {
        val view = target as Resolver?
        var bundle = extras
        // Flag 1 asks for a read grant on the content URI before it is passed on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // When the read grant cannot be obtained, the failure is logged and false is returned,
            // so nothing is committed.
            try {
                (holder!!.value as ContentInfoSource).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            // The caller's extras are copied rather than changed, and a null extras gets a fresh
            // Bundle. Only this copy carries the unwrapped platform content info.
            val inputContentInfo = (holder!!.value as ContentInfoSource).unwrap() as Parcelable?
            bundle = if (bundle == null) {
                Bundle()
            } else {
                Bundle(bundle)
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val inputContentInfo = holder!!.value as ContentInfoSource
        val clipData = ClipData(
            inputContentInfo.description,
            ClipData.Item(inputContentInfo.contentUri),
        )
        // API 31 and above use ClipInfoBuilder31. Older versions fill in the fields of a
        // LegacyContentInfoBuilder, and both paths set the same clip and source.
        val builder: ContentInfoBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ClipInfoBuilder31(clipData, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            LegacyContentInfoBuilder().apply {
                clip = clipData
                source = ContentInfo.SOURCE_INPUT_METHOD
            }
        }
        // The link URI and the bundle, which may have been extended above, are applied on both
        // builder paths.
        builder.setLinkUri(inputContentInfo.linkUri)
        builder.setExtras(bundle)
        return ContentCommitter.commitClip(view, builder.build()) == null
    }

    /**
     * Kind 0 gives one image or one failure to a listener, kind 25 feeds a zero-shutter-lag ring
     * buffer, and every other kind counts the frame and drains the reader.
     */
    override fun onImageAvailable(reader: ImageReaderProxy?) {
        when (kind) {
            0 -> {
                val listener = target as ImageListener?
                try {
                    // Each call ends in exactly one listener call: onImage, or onFailure with a
                    // null cause when no image was ready, or onFailure with the
                    // IllegalStateException as its cause.
                    val image = reader!!.acquireLatestImage()
                    if (image != null) {
                        listener!!.onImage(image)
                    } else {
                        listener!!.onFailure(
                            ImageAcquireException("Failed to acquire latest image", null)
                        )
                    }
                } catch (e: IllegalStateException) {
                    listener!!.onFailure(
                        ImageAcquireException("Failed to acquire latest image", e)
                    )
                }
            }

            25 -> {
                val zslControl = target as ZslControl
                try {
                    // An empty reader is ignored and a reader error is only logged, so on either
                    // path no image reaches the ring buffer for this call.
                    val image = reader!!.acquireLatestImage()
                    if (image != null) {
                        zslControl.ringBuffer.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    CameraLog.log(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message,
                    )
                }
            }

            else -> {
                val counter = target as FrameCounter?
                synchronized(counter!!.lock) {
                    counter.pendingCount++
                }
                counter.drainImages(reader)
            }
        }
    }

    override fun onError(error: Exception?) {
        val sink = target as FailureSink?
        val localizedMessage = error!!.localizedMessage
        sink!!.deliver(localizedMessage ?: error.toString())
    }

    /**
     * Kind 10 sends the result to an ImmediateSink and every other kind sends it to a
     * DeferredSink.
     */
    override fun onResult(result: Any?) {
        when (kind) {
            10 -> {
                val immediateSink = target as ImmediateSink?
                immediateSink!!.deliver(result)
                return
            }

            else -> {
                val deferredSink = target as DeferredSink?
                deferredSink!!.deliver(result)
                return
            }
        }
    }

    /**
     * Kind 8 ignores its input and returns the Config's resultFuture. Other kinds treat the input
     * as a Boolean that decides whether to wait for a 3A result.
     */
    override fun apply(input: Any?): AsyncResult? {
        val self = target
        when (kind) {
            8 -> {
                val config = self as Config?
                return config!!.resultFuture
            }

            else -> {
                val waiter = self as WaitRequest?
                val pendingResult = input as Boolean?
                val future: AsyncResult?
                if (true == pendingResult) {
                    val timeout = waiter!!.timeout
                    val updater = waiter.updater
                    val callback = ResultCallback(22)
                    // The ResultWaiter only sees results after it is added as a listener on the
                    // updater. Its future completes according to the waiter's timeout and the kind
                    // 22 ResultCallback.
                    val resultWaiter = ResultWaiter(timeout, callback)
                    updater.addListener(resultWaiter)
                    future = resultWaiter.future
                } else {
                    // Nothing to wait for; hand back an already resolved future.
                    future = ResolvedFuture.EMPTY
                }
                return future
            }
        }
    }

    /**
     * Target maps each StreamTarget to the RotationTarget that receives its rotation. Each output
     * gets the display rotation minus its sensor rotation, negated for front-facing sensors. For
     * example, display 90 and sensor 270 give -180, which becomes 180 in either case.
     */
    fun applyRotation(rotation: DisplayRotation?) {
        val targets = (target as Map<*, *>?)!!.entries

        for (mutableEntry in targets) {
            val info = mutableEntry.key as StreamTarget

            var rotationValue = rotation!!.rotationDegrees - info.sensorRotation
            if (info.isFrontFacing) {
                rotationValue = -rotationValue
            }

            // Bring the relative rotation into the 0..359 range.
            val normalized = (rotationValue % 360 + 360) % 360
            (mutableEntry.value as RotationTarget?)!!.setRotation(normalized, -1)
        }
    }

    /**
     * Target is another PhoneChannelHandler whose own target is the KeyEventCallback. That
     * callback is always completed, with false unless the message holds a readable "handled"
     * boolean.
     */
    override fun onKeyEventHandled(message: Any?) {
        val handler = target as PhoneChannelHandler?
        var handled = false
        if (message != null) {
            try {
                val map = message as JSONObject

                // getBoolean throws JSONException when the key is missing or cannot be read as a
                // boolean. That case is logged and handled stays false.
                handled = map.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (handler!!.target as KeyEventCallback).complete(handled)
    }

    /**
     * Kind 9 closes a CloseableHandle and every other kind closes the SettableImage target.
     */
    override fun onDone(task: Completion) {
        when (kind) {
            9 -> {
                val handle = target as CloseableHandle?
                handle!!.close()
            }

            else -> {
                val image: DelegatingImage? = target as SettableImage?
                image!!.close()
            }
        }
    }

    /**
     * The activity target gives these branches their services, permission checks and call
     * placement. Names not listed here are answered with notImplemented.
     */
    override fun onMethodCall(call: ChannelCall, result: MethodResult) {
        val activity = target as MainActivity?
        when (call.method) {
            "makeCall" -> {
                // A missing number becomes an empty string rather than null.
                val number = call.argument("number") as String? ?: ""
                // With permission, placeCall receives the result. Without it, the result is not
                // answered here: it is kept with the number on the activity while permissions are
                // requested with code 1001, and ANSWER_PHONE_CALLS is added on Android 8 and
                // above.
                if (PermissionHelper.checkPermission(activity!!, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                    activity.placeCall(number, result)
                } else {
                    activity.pendingCallResult = result
                    activity.pendingNumber = number
                    val perms = arrayListOf("android.permission.CALL_PHONE")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        perms.add("android.permission.ANSWER_PHONE_CALLS")
                    }
                    PermissionHelper.requestPermissions(activity, perms.toTypedArray(), 1001)
                }
            }

            "hasCallPermission" -> result.success(
                run {
                    PermissionHelper.checkPermission(
                        activity!!,
                        "android.permission.CALL_PHONE",
                    ) == PackageManager.PERMISSION_GRANTED
                }
            )

            "isDefaultDialer" -> {
                val tm = activity!!.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                // True only when the system default dialer package matches this app's package
                // name.
                result.success(tm.defaultDialerPackage == activity.packageName)
            }

            "getCallState" -> {
                // Stays idle for the idle state and when reading the state throws
                // SecurityException. Only ringing and offhook change it.
                var state = "idle"
                try {
                    val tm = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val ts = tm.callState
                    if (ts == TelephonyManager.CALL_STATE_RINGING) {
                        state = "ringing"
                    } else if (ts == TelephonyManager.CALL_STATE_OFFHOOK) {
                        state = "offhook"
                    }
                } catch (e: SecurityException) {
                }
                result.success(state)
            }

            "answerCall" -> {
                // Answers the tracked call as audio only. The reply is true only when there was a
                // call to answer.
                val c = CallTracker.currentCall()
                if (c != null) {
                    Log.i("Orvex/Audio", "answerCurrentCall() — call state=" + CallTracker.stateName(c.state))
                    c.answer(VideoProfile.STATE_AUDIO_ONLY)
                }
                result.success(c != null)
            }

            "endCall" -> {
                // prepareForCall runs before every outcome, including the error replies below.
                activity!!.prepareForCall()
                val c = CallTracker.currentCall()
                // Without a tracked call the reply is true on success, or END_FAILED,
                // NO_PERMISSION or UNSUPPORTED depending on which check fails.
                if (c == null) {
                    // No tracked call: Android 9+ can still end it through the TelecomManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (PermissionHelper.checkPermission(
                                activity,
                                Manifest.permission.ANSWER_PHONE_CALLS,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            try {
                                val tm = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                                TelecomHelper.endCall(tm)
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("END_FAILED", e.message, null)
                            }
                        } else {
                            result.error("NO_PERMISSION", "ANSWER_PHONE_CALLS not granted", null)
                        }
                    } else {
                        result.error("UNSUPPORTED", "endCall requires Android 9+", null)
                    }
                } else {
                    Log.i("Orvex/Audio", "endCurrentCall()")
                    c.disconnect()
                    result.success(true)
                }
            }

            "setSpeakerphone" -> {
                // A missing argument turns the speaker off. Errors from the audio service are
                // ignored and the reply is null on every path.
                val on = call.argument("on") as Boolean? ?: false
                try {
                    val am = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    am!!.isSpeakerphoneOn = on
                } catch (e: Exception) {
                }
                result.success(null)
            }

            "isBluetoothHfpConnected" -> {
                // Reports false when the service or adapter is missing, when the adapter is
                // disabled, or when the check throws. Only the headset profile is checked.
                var connected = false
                try {
                    val bm = activity!!.getSystemService(Context.BLUETOOTH_SERVICE)
                        as? BluetoothManager
                    val adapter = bm?.adapter
                    if (adapter != null && adapter.isEnabled) {
                        connected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    }
                } catch (e: Exception) {
                }
                result.success(connected)
            }

            "openBluetoothSettings" -> {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK is added before the settings screen is started from the
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity!!.startActivity(intent)
                result.success(null)
            }

            "requestDefaultDialer" -> {
                // Does nothing when the app is already the default dialer. On Android 10 and above
                // the role request opens with code 1002 only if RoleHelper reports that the role
                // is not held; older versions use the change-default-dialer intent.
                val tm = activity!!.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                if (tm.defaultDialerPackage != activity.packageName) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val rm = activity.getSystemService(RoleManager::class.java)
                        if (!RoleHelper.isRoleHeld(rm)) {
                            activity.startActivityForResult(RoleHelper.createRoleRequestIntent(rm), 1002)
                        }
                    } else {
                        val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        intent.putExtra(
                            TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                            activity.packageName,
                        )
                        activity.startActivity(intent)
                    }
                }
                // Replies null at once, before the user answers any dialog, so the caller must
                // query isDefaultDialer to learn the outcome.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
