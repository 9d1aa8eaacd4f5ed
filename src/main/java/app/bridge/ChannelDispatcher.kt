/*
 * Routes callbacks from several asynchronous sources to one stored target, with the integer kind
 * choosing which branch each callback runs and how the target is cast. Task successes and
 * completions feed location listeners, responders, registry callbacks and a Flutter method result.
 * Incoming channel messages are decoded into release calls on an instance manager and answered
 * with a wrapped result list, while replies to outgoing messages become key-event handling or
 * error reports. The method-call handler treats the target as the main activity and drives ringer
 * mode, do-not-disturb and alarm permissions, geofences with their persisted mosque list, exact
 * prayer alarms and a foreground silent service.
 */
package app.bridge

import core.GeofenceStopAction
import settings.LocationResult
import results.GeofenceResultWrapper
import tasks.OnCompleteListener
import tasks.OnFailureListener
import tasks.OnSuccessListener
import tasks.TaskExecutors
import tasks.TaskResult
import channels.StreamHandler
import holders.ResultHolder
import components.CallContext
import registry.ProxyRegistryCallback
import registry.ProxyRegistryHandler
import geo.LocationResponder
import geofencing.MosqueGeofence
import silentmode.GeofenceManager
import silentmode.SilentModeController
import options.TaskOptions
import pigeon.InstanceHolder
import pigeon.InstanceWrapper
import pigeon.PigeonApi
import pigeon.PigeonCallback
import pigeon.PigeonException
import pigeon.PigeonInstanceRequest
import pigeon.PigeonStringApi
import pigeon.PigeonStringCall
import pigeon.ProxyRequest
import view.WebViewHandler
import actions.PendingIntentAction
import clients.TaskClient
import outcomes.PigeonChannelDispatch
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.util.Log
import com.evvalix.islamer_bani.MainActivity
import com.evvalix.islamer_bani.geofence.SilentAlarmReceiver
import com.evvalix.islamer_bani.service.SilentForegroundService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * One instance serves one role: the kind is fixed at construction and the overrides switch on it.
 * A target whose type does not match the branch for that kind fails with a ClassCastException on
 * the first callback. The stopGeofencing path below builds one with kind 11 around a
 * LocationResponder, which reaches the default branch of onSuccess.
 */
class ChannelDispatcher(
    val kind: Int,
    val target: Any
) : StreamHandler,
    OnSuccessListener,
    OnCompleteListener,
    OnFailureListener,
    BasicMessageChannel.MessageHandler<Any?>,
    MethodChannel.MethodCallHandler,
    BasicMessageChannel.Reply<Any?> {

    /**
     * Stream-handler factory hook that ignores the context and hands back the same target on every
     * call, so all callers share that one object.
     */
    override fun create(context: CallContext): Any {
        return target
    }

    /**
     * Kind 2 delivers the holder's stored value, kind 3 forwards the result to a listener as a
     * Location, and kind 10 and every other kind pass the raw result to a LocationResponder.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            2 -> {
                val hold = target as ResultHolder
                // The value passed to deliver is the one already held by the holder, not the task
                // result.
                val action = hold.value
                val res = result as LocationResult?
                hold.deliver(action)
            }
            3 -> {
                val listener = target as LocationListener
                // The cast allows null, so an empty task result reaches the listener as a null
                // location rather than through onError.
                listener.onLocationChanged(result as Location?)
            }
            // Kind 10 and the default branch run the same code, so any kind not listed, such as 11
            // from stopGeofencing, behaves like 10.
            10 -> {
                val res = target as LocationResponder
                res.respond(result)
            }
            else -> {
                val res = target as LocationResponder
                res.respond(result)
            }
        }
    }

    /**
     * Sees both outcomes of a task: kind 1 answers a pending Flutter method result, kind 7 signals
     * a registry callback without a value, and every other kind passes the result or the exception
     * to a registry handler.
     */
    override fun onComplete(task: TaskResult) {
        when (kind) {
            1 -> {
                val wrapper = target as GeofenceResultWrapper
                // A failed task and a successful task with a null result both reply with the same
                // error built from code 3 by PigeonUtils, so Dart gets the same answer in both
                // cases.
                if (!task.isSuccessful) {
                    (wrapper.target as MethodChannel.Result).error(
                        PigeonUtils.getErrorCode(3), PigeonUtils.getErrorMessage(3), null
                    )
                } else {
                    val result = task.result as LocationResult?
                    if (result != null) {
                        val status = result.info.status
                        // Either provider counts: gpsEnabled false with networkEnabled true
                        // replies true. A null status makes both flags false through the safe
                        // calls, so the reply is false rather than an error.
                        val gps = status?.gpsEnabled == true
                        val network = status?.networkEnabled == true
                        (wrapper.target as MethodChannel.Result).success(gps || network)
                    } else {
                        (wrapper.target as MethodChannel.Result).error(
                            PigeonUtils.getErrorCode(3), PigeonUtils.getErrorMessage(3), null
                        )
                    }
                }
            }
            7 -> {
                val cb = target as ProxyRegistryCallback
                // Only the success flag is forwarded for kind 7; the task's result value is not
                // passed on.
                if (task.isSuccessful) {
                    cb.onSuccess()
                } else {
                    cb.onFailure(task.exception)
                }
            }
            else -> {
                // Unlike kind 7, the handler receives the task's result on success.
                val handler = target as ProxyRegistryHandler
                if (task.isSuccessful) {
                    handler.onSuccess(task.result)
                } else {
                    handler.onFailure(task.exception)
                }
            }
        }
    }

    /**
     * Ignores kind and always casts the target to LocationListener, so it only works on
     * dispatchers built around a listener. The exception's detail is not passed on; the listener
     * always sees error code 2 after a fixed log line.
     */
    override fun onFailure(e: Exception) {
        val l = target as LocationListener
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        l.onError(2)
    }

    /**
     * Each message is a list whose first element is a Long instance identifier. Once the arguments
     * decode, the reply is sent once, after the try block, whether the release call returned or
     * threw.
     */
    override fun onMessage(message: Any?, callback: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            19 -> {
                val pigeonParam_api = target as PigeonInstanceRequest
                val args = message as List<*>
                val pigeonVarArg = args[0] as Long
                var wrapped: List<Any?>
                // The manager's api is cast to PigeonApi and asked to release the identifier, with
                // a PigeonCallback wrapping this request object as the completion.
                try {
                    (pigeonParam_api.manager.api as PigeonApi).release(pigeonVarArg, PigeonCallback(pigeonParam_api))
                    // A one-element list holding null is the success envelope, matching the size
                    // check in reply below, where more than one element means an error.
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // Errors become a three-element list of code, message and details. For
                    // example, IllegalStateException("x") yields ["IllegalStateException",
                    // "java.lang.IllegalStateException: x", "Cause: null, Stacktrace: ..."], while
                    // a PigeonException supplies its own three fields.
                    wrapped = if (exception is PigeonException) {
                        listOf(exception.code, exception.errorMessage, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                callback.reply(wrapped)
            }
            else -> {
                // The default branch expects two arguments, the Long identifier and a String, and
                // the String travels to release inside a PigeonStringCall together with the api
                // object.
                val channelApi = target as PigeonStringApi
                val args = message as List<*>
                val identifierArg = args[0] as Long
                val msgArg = args[1] as String
                var wrapped: List<Any?>
                try {
                    (channelApi.manager.api as PigeonApi).release(identifierArg, PigeonStringCall(msgArg, channelApi))
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // Same error envelope as the kind 19 branch, so Dart decodes both kinds of
                    // failure the same way.
                    wrapped = if (exception is PigeonException) {
                        listOf(exception.code, exception.errorMessage, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
                    }
                }
                callback.reply(wrapped)
            }
        }
    }

    /**
     * Handles Dart's reply to a message this side sent. Kind 0 decodes a key-event
     * acknowledgement; the other kinds read a reply list for the instance whose identifier the
     * target holds.
     */
    override fun reply(message: Any?) {
        when (kind) {
            0 -> {
                val request = target as ProxyRequest
                // handled starts false, so a null reply, or a JSON object whose handled field is
                // missing or not a boolean, leaves the key event treated as unhandled.
                var handled = false
                if (message != null) {
                    try {
                        // getBoolean also accepts the strings "true" and "false"; other values or
                        // a missing key throw JSONException, which is logged and leaves handled
                        // false.
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (request.handler as WebViewHandler).handleKeyEvent(handled)
            }
            12 -> {
                // Kind 12 reports failures through PigeonChannelDispatch and logs the identifier,
                // unlike the later kinds, which go through PigeonUtils.
                val identifier = (target as InstanceHolder).id
                // A list with one element means success and needs no action. More than one element
                // is an error in code, message, details order, so ["bad", "oops", null] becomes
                // PigeonException("bad", "oops", null).
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        val error = PigeonException(code, messageStr, details)
                        PigeonChannelDispatch.dispatchError(error)
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Anything that is not a List, a null reply included, is treated as the
                    // channel being unreachable, and the error names the removeStrongReference
                    // channel.
                    val error = PigeonException("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", "")
                    PigeonChannelDispatch.dispatchError(error)
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            13 -> {
                // Kinds 13 to 28 and the default differ only in the type name given to PigeonUtils
                // and the channel named in the connection error. Each target is an InstanceWrapper
                // whose value identifies the instance being created on the Dart side.
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "AndroidMessage", identifier)
                    }
                } else {
                    // Non-list replies, null included, are reported as a channel error with empty
                    // details, tagged with the type name and identifier.
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", "AndroidMessage", identifier)
                }
            }
            14 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "Certificate", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.", "", "Certificate", identifier)
                }
            }
            15 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "ClientCertRequest", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.", "", "ClientCertRequest", identifier)
                }
            }
            16 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "ConsoleMessage", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.", "", "ConsoleMessage", identifier)
                }
            }
            17 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "CookieManager", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.", "", "CookieManager", identifier)
                }
            }
            18 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "CustomViewCallback", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.", "", "CustomViewCallback", identifier)
                }
            }
            20 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "FileChooserParams", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.", "", "FileChooserParams", identifier)
                }
            }
            21 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "FlutterAssetManager", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.", "", "FlutterAssetManager", identifier)
                }
            }
            22 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "GeolocationPermissionsCallback", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.", "", "GeolocationPermissionsCallback", identifier)
                }
            }
            23 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "HttpAuthHandler", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.", "", "HttpAuthHandler", identifier)
                }
            }
            25 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "PermissionRequest", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.", "", "PermissionRequest", identifier)
                }
            }
            26 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "PrivateKey", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PrivateKey.pigeon_newInstance'.", "", "PrivateKey", identifier)
                }
            }
            27 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "SslCertificate", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificate.pigeon_newInstance'.", "", "SslCertificate", identifier)
                }
            }
            28 -> {
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "SslCertificateDName", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.pigeon_newInstance'.", "", "SslCertificateDName", identifier)
                }
            }
            else -> {
                // The default covers SslError, so any kind not matched above reaches this branch
                // and casts the target to InstanceWrapper.
                val identifier = (target as InstanceWrapper).value
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val messageStr = message[1] as String
                        val details = message[2] as String?
                        PigeonUtils.reportError(PigeonException(code, messageStr, details), "SslError", identifier)
                    }
                } else {
                    PigeonUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslError.pigeon_newInstance'.", "", "SslError", identifier)
                }
            }
        }
    }

    /**
     * Ignores kind and always treats the target as MainActivity, so only a dispatcher built around
     * the activity can serve this channel. Each branch answers the result once when it completes
     * without throwing; unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        
        when (call.method) {
            "setSilent" -> {
                // Ringer changes are delegated to SilentModeController, and the reply is null
                // whatever the controller did.
                SilentModeController.enableSilentMode(activity)
                result.success(null)
            }
            "restoreSound" -> {
                SilentModeController.restoreRingerMode(activity)
                result.success(null)
            }
            "requestDNDPermission" -> {
                // Opens the system screen where the user grants notification-policy access. The
                // reply only means the screen was launched, and the grant can be read afterwards
                // through checkDNDPermission.
                val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                activity.startActivity(intent)
                result.success(null)
            }
            "checkDNDPermission" -> {
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val isReady = notificationManager.isNotificationPolicyAccessGranted
                result.success(isReady)
            }
            "setVibrate" -> {
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // The ringer is switched to vibrate only after notification-policy access has been
                // granted; the reply is null in both cases.
                if (notificationManager.isNotificationPolicyAccessGranted) {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                }
                result.success(null)
            }
            "startGeofencing" -> {
                val mosquesArg = call.argument<List<Map<String, Any>>>("mosques")
                // The radius arrives as a Double and toInt truncates toward zero, so 99.9 becomes
                // 99; a missing radius defaults to 100.
                val radiusArg = call.argument<Double>("radius")?.toInt() ?: 100
                
                Log.d("APP_DEBUG_KOTLIN", "📞 Received method call: startGeofencing")
                
                if (mosquesArg != null) {
                    Log.d("APP_DEBUG_KOTLIN", "📦 Payload Received -> Radius: $radiusArg, Mosque Count: ${mosquesArg.size}")
                    
                    // Each map must hold a String id and Double lat and lng, or the cast throws
                    // before anything is saved or registered. All geofences share the one radius.
                    val mosquesObjects = mosquesArg.map { map ->
                        MosqueGeofence(
                            id = map["id"] as String,
                            lat = map["lat"] as Double,
                            lng = map["lng"] as Double,
                            radius = radiusArg
                        )
                    }
                    
                    // Save the mosque list to SharedPreferences
                    val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    // The raw argument maps, not the MosqueGeofence objects, are serialised, so
                    // the JSON keeps whatever keys Dart sent. The flutter. prefix inside
                    // FlutterSharedPreferences is where the Dart shared_preferences plugin reads
                    // values, so Dart can load the list back.
                    val jsonString = JSONArray(mosquesArg).toString()
                    // apply updates memory at once and writes to disk in the background without
                    // reporting a failure.
                    prefs.edit().putString("flutter.geofence_mosques", jsonString).apply()
                    // BootReceiver re-registers the list after a reboot from this flag and radius.
                    activity.getSharedPreferences("MosqueSilentPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("is_mosque_silent_enabled", true).putInt("mosque_radius", radiusArg).apply()
                    Log.d("APP_DEBUG_KOTLIN", "💾 Successfully saved to disk (FlutterSharedPreferences).")
                    Log.d("APP_DEBUG_KOTLIN", "💾 Saved JSON: $jsonString")
                    
                    // A new GeofenceManager is built on each call with the activity and 4.
                    // Registration is handed off, and true is returned without waiting for it to
                    // finish.
                    val manager = GeofenceManager(activity, 4)
                    manager.addGeofences(mosquesObjects)
                    Log.d("APP_DEBUG_KOTLIN", "🟢 Handed off to GeofenceManager.")
                    result.success(true)
                } else {
                    Log.e("APP_DEBUG_KOTLIN", "❌ Error: Mosques list is null")
                    result.error("INVALID_ARGUMENTS", "Mosques list is null", null)
                }
            }
            "stopGeofencing" -> {
                // Stopping builds another new manager and takes its client and pending-intent
                // provider, so removal is keyed on the pending intent this manager yields.
                val manager = GeofenceManager(activity, 4)
                val client: TaskClient = manager.client
                val pendingIntent = manager.pendingIntentProvider.value
                
                // Build the stop request and submit it through the client
                val options = TaskOptions.builder()
                // The request wraps that pending intent in a PendingIntentAction of kind 13 with
                // method key 2425, and it is submitted with code 1.
                options.action = PendingIntentAction(13, pendingIntent)
                options.methodKey = 2425
                val task = client.submit(1, options.build())
                // Success goes to a dispatcher of kind 11, which reaches onSuccess's default
                // branch and hands the result to a LocationResponder holding the manager. Failure
                // goes to a GeofenceStopAction, and both listeners run on the main-thread
                // executor.
                val onStopped = ChannelDispatcher(11, LocationResponder(1, manager))
                val executor: Executor = TaskExecutors.mainThread
                task.addSuccessListener(executor, onStopped)
                task.addFailureListener(executor, GeofenceStopAction(13, manager))
                
                // Clear SharedPreferences
                val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // The stored list is removed at once, and true is returned before the stop task
                // completes, so the reply does not report whether removal succeeded.
                prefs.edit().remove("flutter.geofence_mosques").apply()
                
                result.success(true)
            }
            "checkExactAlarmPermission" -> {
                // The exact-alarm grant exists only from Android 12 (VERSION_CODES.S). Earlier
                // versions need no grant, so true is reported.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                    result.success(alarmManager.canScheduleExactAlarms())
                } else {
                    result.success(true)
                }
            }
            "requestExactAlarmPermission" -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // The package: URI points the settings screen at this app. Below Android 12
                    // nothing is opened, and the reply is still null.
                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = android.net.Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                }
                result.success(null)
            }
            "isBatteryOptimizationIgnored" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                // Reports whether this package is exempt from battery optimisation and Doze
                // restrictions.
                result.success(powerManager.isIgnoringBatteryOptimizations(activity.packageName))
            }
            "requestIgnoreBatteryOptimization" -> {
                // Opens the system prompt asking the user to exempt this app; the reply does not
                // reflect the user's choice.
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(intent)
                result.success(null)
            }
            "updatePrayerAlarms" -> {
                val alarmsData = call.argument<List<Map<String, Any>>>("alarms")
                if (alarmsData != null) {
                    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                    for (alarmMap in alarmsData) {
                        // Each map needs an Int id, a Long time in wall-clock epoch milliseconds
                        // for RTC_WAKEUP, and a String type. The id becomes the PendingIntent
                        // request code.
                        val id = alarmMap["id"] as Int
                        val timeMs = alarmMap["time"] as Long
                        val type = alarmMap["type"] as String
                        
                        val triggerIntent = Intent(activity, SilentAlarmReceiver::class.java).apply {
                            // Only the exact string "start" selects the start action; any other
                            // type, not just "stop", schedules the stop action.
                            action = if (type == "start") "com.evvalix.islamer_bani.ACTION_START_SILENT" else "com.evvalix.islamer_bani.ACTION_STOP_SILENT"
                        }
                        // The request code and intent action together identify the PendingIntent,
                        // so two entries with the same id and type map to one intent. With
                        // FLAG_UPDATE_CURRENT, AlarmManager replaces the earlier alarm instead of
                        // adding a second. FLAG_IMMUTABLE is required when targeting Android 12 or
                        // later.
                        val pendingIntent = PendingIntent.getBroadcast(
                            activity, 
                            id, 
                            triggerIntent, 
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        
                        // From Android 12 an exact alarm needs the schedule-exact-alarm grant.
                        // Without it the alarm falls back to an inexact one that may fire later
                        // than timeMs, and both variants still fire while the device is idle.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            if (alarmManager.canScheduleExactAlarms()) {
                                alarmManager.setExactAndAllowWhileIdle(
                                    android.app.AlarmManager.RTC_WAKEUP,
                                    timeMs,
                                    pendingIntent
                                )
                            } else {
                                alarmManager.setAndAllowWhileIdle(
                                    android.app.AlarmManager.RTC_WAKEUP,
                                    timeMs,
                                    pendingIntent
                                )
                            }
                        } else {
                            // Before Android 12 exact alarms need no grant, so the exact call is
                            // used directly.
                            alarmManager.setExactAndAllowWhileIdle(
                                android.app.AlarmManager.RTC_WAKEUP,
                                timeMs,
                                pendingIntent
                            )
                        }
                    }
                    // true is returned after every entry has been scheduled. A malformed entry
                    // throws partway through, leaving the earlier alarms scheduled.
                    result.success(true)
                } else {
                    result.error("INVALID_ARGUMENTS", "Alarms list is null", null)
                }
            }
            "cancelPrayerAlarms" -> result.success(true)
            "startActiveSilentWindow" -> {
                // From Android 8 (API 26) a service started from the background must be started as
                // a foreground service, and it must then call startForeground promptly.
                val intent = Intent(activity, SilentForegroundService::class.java)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                result.success(null)
            }
            "stopActiveSilentWindow" -> {
                val intent = Intent(activity, SilentForegroundService::class.java)
                // stopService does nothing when the service is not running, and the reply is null
                // in both cases.
                activity.stopService(intent)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
