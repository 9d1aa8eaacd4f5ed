/*
 * Keeps the ringer state in the SilentModePrefs store and changes it from three places: prayer
 * alarms, a foreground service and geofence refreshes. setSilentMode always saves the current mode
 * before silencing, and restoreMode reads that value back, so a silence followed by a restore
 * returns the phone to its earlier mode. scheduleAlarms and refreshGeofences read JSON kept in the
 * same store and do nothing when it is absent. PrayerAlarmReceiver and SilentModeService only
 * route intents to the silence and restore calls.
 */
package teltero

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import geofence.GeofenceHelper
import org.json.JSONArray

/** The plugin's ringer, alarm and geofence store manager. */
object RingerMode {
    private const val PREFS = "SilentModePrefs"
    /**
     * Holds a single mode. Each qualifying prepare overwrites it, and restoreMode never clears it.
     */
    private const val PREVIOUS_MODE = "previous_ringer_mode"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Saves the current ringer mode, unless it is silent and a mode is already saved. */
    @JvmStatic
    fun prepare(context: Context) {
        val current = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        val prefs = prefs(context)
        // A silent mode is not saved over an existing value, so silencing twice cannot lose the
        // real earlier mode. For example, with vibrate saved, two silences in a row still leave
        // vibrate saved. Silent is stored only when nothing was saved before.
        if (current != AudioManager.RINGER_MODE_SILENT || !prefs.contains(PREVIOUS_MODE)) {
            prefs.edit().putInt(PREVIOUS_MODE, current).apply()
        }
    }

    /** Sets the mode when notification-policy access is granted, and logs otherwise. */
    @JvmStatic
    fun setRingerMode(context: Context, mode: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Changing the ringer needs notification-policy access. Without it both silence and
        // restore only log and return normally.
        if (notificationManager.isNotificationPolicyAccessGranted) {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = mode
        } else {
            Log.w("[SILENT_MODE_BG]", "Manager: no notification policy access, ringer mode $mode not set")
        }
    }

    @JvmStatic
    fun setSilentMode(context: Context) {
        // Saving must come before silencing. In the other order, the current mode could already be
        // silent and be recorded as the previous mode.
        prepare(context)
        setRingerMode(context, AudioManager.RINGER_MODE_SILENT)
    }

    /** Restores the saved ringer mode, normal (2) when none was saved. */
    @JvmStatic
    fun restoreMode(context: Context) =
        setRingerMode(context, prefs(context).getInt(PREVIOUS_MODE, AudioManager.RINGER_MODE_NORMAL))

    /** Schedules one alarm per stored prayer_alarm_data entry to PrayerAlarmReceiver. */
    @JvmStatic
    fun scheduleAlarms(context: Context) {
        // A missing entry returns early through the elvis operator. Malformed JSON, or an entry
        // without type, id or time, throws, and any alarms scheduled before the throw stay set.
        val alarms = JSONArray(prefs(context).getString("prayer_alarm_data", null) ?: return)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_MUTABLE exists only from API 31, so older versions pass no mutability flag.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        for (i in 0 until alarms.length()) {
            val alarm = alarms.getJSONObject(i)
            val intent = Intent(context, PrayerAlarmReceiver::class.java).putExtra("type", alarm.getString("type"))
            // The request code is the hash of the id's string form. Scheduling the same id again
            // therefore replaces its earlier alarm through FLAG_UPDATE_CURRENT, and ids 1 and "1"
            // share one alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context, alarm.get("id").toString().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or mutable
            )
            val time = alarm.getLong("time")
            // An exact alarm is used below API 31 or when the permission is granted. Otherwise the
            // inexact idle variant may fire later than the stored time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            }
        }
    }

    /** Registers the stored geofences again with the stored radius. */
    @JvmStatic
    fun refreshGeofences(context: Context) {
        val prefs = prefs(context)
        // Returns early when no list is stored. Each stored object becomes a map of all its keys,
        // so extra fields pass to startGeofences unchanged.
        val stored = JSONArray(prefs.getString("mosque_geofence_data", null) ?: return)
        val mosques = (0 until stored.length()).map { i ->
            val mosque = stored.getJSONObject(i)
            mosque.keys().asSequence().associateWith { mosque.get(it) }
        }
        // Falls back to a radius of 100 when none was stored.
        GeofenceHelper(context).startGeofences(mosques, prefs.getFloat("mosque_geofence_radius", 100f))
    }
}

/** A "start" alarm silences; any other restores the saved mode. */
class PrayerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val type = intent.getStringExtra("type")
        Log.d("[SILENT_MODE_BG]", "PrayerAlarmReceiver: $type alarm fired")
        // A null or unknown type counts as a stop and restores the saved mode.
        if (type == "start") RingerMode.setSilentMode(context) else RingerMode.restoreMode(context)
    }
}

/** START_SILENT silences in the foreground; STOP_SILENT restores the ringer and stops. */
class SilentModeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing and falls through to START_NOT_STICKY.
        when (intent?.action) {
            "START_SILENT" -> {
                // Creating the channel on every start is harmless, because the platform treats an
                // existing id as already created.
                val channelId = "silent_mode_window"
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(channelId, "Silent mode window", NotificationManager.IMPORTANCE_LOW)
                )
                val notification = Notification.Builder(this, channelId)
                    .setContentTitle("Silent mode active")
                    .setSmallIcon(android.R.drawable.ic_lock_silent_mode)
                    .build()
                // STOP_SILENT removes this notification again through
                // stopForeground(STOP_FOREGROUND_REMOVE).
                startForeground(2001, notification)
                RingerMode.setSilentMode(this)
            }
            "STOP_SILENT" -> {
                // The ringer is restored before the service stops itself.
                RingerMode.restoreMode(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // After a kill the system does not restart the service, so no restore runs from here.
        return START_NOT_STICKY
    }
}
