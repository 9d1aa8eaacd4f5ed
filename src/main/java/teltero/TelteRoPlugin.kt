/*
 * Connects a Flutter method channel to Android features that silence the phone: permission screens
 * and checks, ringer-mode changes, mosque geofences, prayer alarms, and a foreground silent-mode
 * service. onAttachedToEngine must run before any call, because it sets up the channel, context
 * and GeofenceHelper that the handlers use. onMethodCall dispatches on the method name, hands the
 * work to RingerMode, GeofenceHelper, SilentModeService or WorkManager, and answers Dart straight
 * away. State shared between calls lives in the "SilentModePrefs" SharedPreferences: the geofence
 * list and radius, the prayer alarm list, and the previous ringer mode.
 */
package teltero

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.example.phone_silent_native.SilentWorker

import geofence.GeofenceHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.TimeUnit

class TelteRoPlugin : FlutterPlugin, MethodCallHandler {

  /**
   * These lateinit fields are set only in onAttachedToEngine, so a call that arrives before then
   * would throw UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  private lateinit var geofenceHelper: GeofenceHelper

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side, or calls never reach this
    // handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.islamer_bani/phone_silent")
    channel.setMethodCallHandler(this)
    // This is an application context, not an activity, so every startActivity below must add
    // FLAG_ACTIVITY_NEW_TASK.
    context = flutterPluginBinding.applicationContext
    geofenceHelper = GeofenceHelper(context)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared, and the context and helper stay set if the plugin is attached
    // again.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("[SILENT_MODE_BG]", "NativePlugin: onMethodCall -> ${call.method}")
    when (call.method) {
      // ── Permissions ──────────────────────────────────────────────────────────
      "requestIgnoreBatteryOptimization" -> {
        // First try the per-app exemption dialog, and if starting it throws, open the general
        // battery optimization list instead.
        try {
          val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
          intent.data = android.net.Uri.parse("package:${context.packageName}")
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(intent)
        } catch (e: Exception) {
          val intent = Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(intent)
        }
        // The reply does not carry the user's choice, so Dart has to call
        // isBatteryOptimizationIgnored afterwards to learn the outcome.
        result.success(null)
      }
      "isBatteryOptimizationIgnored" -> {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        val isIgnored = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        result.success(isIgnored)
      }
      "requestDNDPermission" -> {
        val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        result.success(null)
      }
      "checkDNDPermission" -> {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        result.success(notificationManager.isNotificationPolicyAccessGranted)
      }
      "requestExactAlarmPermission" -> {
        // Below API 31 (S) exact alarms need no grant, so nothing opens here and the check below
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(intent)
        }
        result.success(null)
      }
      "checkExactAlarmPermission" -> {
        var isGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
          isGranted = alarmManager.canScheduleExactAlarms()
        }
        result.success(isGranted)
      }

      // ── Ringer mode ──────────────────────────────────────────────────────────
      "setVibrate" -> {
        Log.d("[SILENT_MODE_BG]", "Manager: setVibrateMode called")
        RingerMode.prepare(context)
        // 1 = AudioManager.RINGER_MODE_VIBRATE
        RingerMode.setRingerMode(context, 1)
        result.success(null)
      }
      "setSilent" -> {
        RingerMode.setSilentMode(context)
        result.success(null)
      }
      "restoreSound" -> {
        // Pulihkan ringer mode yang tersimpan (default 2 = RINGER_MODE_NORMAL).
        Log.d("[SILENT_MODE_BG]", "Manager: restoreNormalMode called")
        // If no previous mode was ever stored, this falls back to 2 (normal) and does not stay
        // silent.
        RingerMode.setRingerMode(
            context,
            context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
                .getInt("previous_ringer_mode", 2)
        )
        result.success(null)
      }

      // ── Geofencing ───────────────────────────────────────────────────────────
      "startGeofencing" -> {
        // Missing arguments fall back to an empty list and a radius of 100.0, which GeofenceHelper
        // receives as a Float.
        val mosques = call.argument<List<Map<String, Any>>>("mosques") ?: emptyList()
        val radius = call.argument<Double>("radius") ?: 100.0
        geofenceHelper.startGeofences(mosques, radius.toFloat())
        
        // 1. Simpan data ke store
        val prefs = context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
        val geofenceJsonList = JSONArray()
        // Each mosque map becomes one JSON object, so the stored string is an array in the same
        // order as the argument list.
        mosques.forEach { geofenceJsonList.put(JSONObject(it)) }
        prefs.edit()
            .putString("mosque_geofence_data", geofenceJsonList.toString())
            .putFloat("mosque_geofence_radius", radius.toFloat())
            .apply()
        Log.d("[SILENT_MODE_BG]", "Manager: Saved ${mosques.size} geofences to store")

        // 2. Jadwalkan Periodic Refresh via WorkManager (Setiap 12 Jam)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The work runs every 12 hours, and only while a network connection is available.
        val periodicWork = PeriodicWorkRequestBuilder<SilentWorker>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .addTag("mosque_silent_refresh_work")
            .build()

        // With KEEP, calling startGeofencing again leaves the existing schedule and its timing as
        // they are, while the stored geofence data above is overwritten on every call.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "mosque_silent_refresh_work",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWork
        )
        Log.d("[SILENT_MODE_BG]", "SilentWorker: Scheduled periodic refresh every 12 hours")

        result.success(null)
      }
      "stopGeofencing" -> {
        Log.d("GeofenceHelper", "Removing geofences")
        // Removal is asynchronous, so the result below is sent before either listener logs.
        geofenceHelper.geofencingClient.removeGeofences(geofenceHelper.geofencePendingIntent)
            .addOnSuccessListener { Log.d("GeofenceHelper", "Geofences removed") }
            .addOnFailureListener { e -> Log.e("GeofenceHelper", "Failed to remove geofences: ${e.message}") }
        
        // 1. Bersihkan data dari store
        val prefs = context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("mosque_geofence_data")
            .remove("mosque_geofence_radius")
            .apply()
        Log.d("[SILENT_MODE_BG]", "Manager: Cleared geofences from store")

        // 2. Cancel Periodic Refresh WorkManager
        WorkManager.getInstance(context).cancelUniqueWork("mosque_silent_refresh_work")
        Log.d("[SILENT_MODE_BG]", "SilentWorker: Periodic refresh cancelled")

        result.success(null)
      }

      // ── Prayer alarms ─────────────────────────────────────────────────────────
      "updatePrayerAlarms" -> {
        // Simpan array alarm ke SharedPreferences, lalu jadwalkan ulang alarm.
        val alarms = call.argument<List<Map<String, Any?>>>("alarms") ?: emptyList()
        val appPrefs = context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
        val alarmsJson = JSONArray()
        // The list is written before scheduleAlarms runs, and apply updates the in-memory
        // preferences at once, so a read of the same prefs inside it sees the new data.
        alarms.forEach { alarmsJson.put(JSONObject(it)) }
        appPrefs.edit()
            .putString("prayer_alarm_data", alarmsJson.toString())
            .apply()
        RingerMode.scheduleAlarms(context)
        result.success(null)
      }
      "cancelPrayerAlarms" -> {
        // Cancel semua PendingIntent yang sudah didaftarkan ke AlarmManager
        // sesuai ID dari data SharedPreferences (prayer_alarm_data),
        // lalu hapus data dari SharedPreferences.
        val appPrefs = context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
        val alarmsRaw = appPrefs.getString("prayer_alarm_data", null)
        // If nothing was stored, there is nothing to cancel and the call just succeeds.
        if (alarmsRaw != null) {
          try {
            val alarmsJson = JSONArray(alarmsRaw)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            for (i in 0 until alarmsJson.length()) {
              val alarmObj = alarmsJson.getJSONObject(i)
              // A missing "id" makes getString throw, which jumps to the catch and leaves the
              // stored data in place.
              val alarmId = alarmObj.getString("id")
              // To match the alarm that was registered, the intent must target the same receiver
              // and the request code must be the same alarmId.hashCode() used when scheduling.
              val intent = Intent(context, PrayerAlarmReceiver::class.java)
              // FLAG_NO_CREATE returns null when no matching alarm exists, so no new PendingIntent
              // is made just to cancel it. On API 31 and above a mutability flag must be given as
              // well.
              val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
              else
                PendingIntent.FLAG_NO_CREATE
              val pendingIntent = PendingIntent.getBroadcast(context, alarmId.hashCode(), intent, flags)
              if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
              }
            }
            // Hapus dari SharedPreferences setelah semua dibatalkan
            appPrefs.edit().remove("prayer_alarm_data").apply()
            Log.d("[SILENT_MODE_BG]", "All alarms cancelled and cleared from store")
          } catch (e: Exception) {
            // Errors are only logged, and Dart still receives success.
            Log.e("[SILENT_MODE_BG]", "Error cancelling alarms: ${e.message}")
          }
        }
        result.success(null)
      }

      // ── Active Silent Window ──────────────────────────────────────────────────
      "startActiveSilentWindow" -> {
        val intent = Intent(context, SilentModeService::class.java)
        intent.action = "START_SILENT"
        // From API 26 (O) a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        result.success(null)
      }
      "stopActiveSilentWindow" -> {
        val intent = Intent(context, SilentModeService::class.java)
        intent.action = "STOP_SILENT"
        // The stop request goes through the same service, using the STOP_SILENT action.
        context.startService(intent)
        result.success(null)
      }

      else -> result.notImplemented()
    }
  }
}
