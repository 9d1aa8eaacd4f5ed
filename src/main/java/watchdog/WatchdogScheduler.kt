/*
 * Manages up to three watchdog alarms, each delivering a broadcast to GeofenceWatchdogReceiver.
 * Each alarm is keyed by its request code n, so scheduling the same n again replaces that alarm.
 * stopWatchdog cancels codes 1 to 3 by rebuilding matching PendingIntents.
 */
package watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.evvalix.islamer_bani.geofence.GeofenceWatchdogReceiver

/** Watchdog alarms that restore the ringer after a mosque exit, in case no enter follows. */
object WatchdogScheduler {
    /**
     * The intents differ only by request code, and that is what lets cancel find each alarm.
     */
    private fun watchdogIntent(context: Context, n: Int) = PendingIntent.getBroadcast(
        context,
        n,
        Intent(context, GeofenceWatchdogReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** An inexact alarm n quarter-hours ahead, request code n. */
    @JvmStatic
    fun scheduleWatchdog(context: Context, n: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed-realtime timing ignores wall-clock changes and wakes the device. For n = 2 the
        // alarm is due 30 minutes ahead, and because set is inexact it may arrive later.
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + n * AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            watchdogIntent(context, n)
        )
    }

    /** Cancels the three watchdog alarms. */
    @JvmStatic
    fun stopWatchdog(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only codes 1 to 3 are cancelled, so a watchdog scheduled with any other n keeps running.
        for (n in 1..3) alarmManager.cancel(watchdogIntent(context, n))
    }
}
