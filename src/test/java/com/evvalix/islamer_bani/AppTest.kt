/*
 * End-to-end Robolectric tests that drive MainActivity's method channel and the app's receivers
 * and services, then read the real ringer, alarms, geofences and preference stores back. Each test
 * starts a fresh activity and calls methods through its messenger. Support helpers grant policy
 * access, fire alarms, report geofence transitions or simulate a reboot. Geofences are read from
 * the TaskSource tied to the app context, so registrations from earlier calls are visible to later
 * checks.
 */
package com.evvalix.islamer_bani

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager.RINGER_MODE_NORMAL
import android.media.AudioManager.RINGER_MODE_SILENT
import android.media.AudioManager.RINGER_MODE_VIBRATE
import android.os.PowerManager
import android.provider.Settings
import com.evvalix.islamer_bani.service.SilentForegroundService
import location.GeofenceEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import silentmode.GeofenceManager
import sources.TaskSource
import support.Services
import support.alarmManager
import support.app
import support.call
import support.fireAlarms
import support.grant
import support.idle
import support.mosques
import support.openedScreens
import support.report
import support.ringerMode
import support.setRingerMode

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity
    /**
     * Read through a getter so it always follows the activity made in start.
     */
    private val messenger get() = activity.messenger
    private val geofences get() = TaskSource.get(app).geofences

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Each time is a fixed base plus the id, so ids 1 and 2 trigger at base+1 and base+2 and sort
     * in id order.
     */
    private fun alarm(id: Int, type: String) = mapOf("id" to id, "time" to 4_102_444_800_000L + id, "type" to type)

    @Test
    fun setSilentThenRestoreSoundBringsBackTheSavedModeOrNormal() {
        grant()
        // Restoring with nothing saved falls back to normal, even though the phone was silent.
        setRingerMode(RINGER_MODE_SILENT)
        messenger.call("restoreSound")
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        setRingerMode(RINGER_MODE_VIBRATE)
        // setSilent saves vibrate first, and the second restore brings it back.
        assertEquals("success null", messenger.call("setSilent").text)
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("restoreSound")
        assertEquals(RINGER_MODE_VIBRATE, ringerMode)
    }

    @Test
    fun setVibrateNeedsPolicyAccess() {
        // Without policy access the mode stays normal. The same call works once access is granted.
        messenger.call("setVibrate")
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        grant()
        messenger.call("setVibrate")
        assertEquals(RINGER_MODE_VIBRATE, ringerMode)
    }

    @Test
    fun dndPermissionIsRequestedThroughTheSettingsScreenAndChecked() {
        messenger.call("requestDNDPermission")
        // Requesting only opens the policy-access settings screen, and access stays off until
        // granted.
        assertEquals(listOf(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), openedScreens())
        assertEquals(false, messenger.call("checkDNDPermission").value)
        grant()
        assertEquals(true, messenger.call("checkDNDPermission").value)
    }

    @Test
    fun exactAlarmPermissionIsCheckedAndRequestedForThisPackage() {
        // checkExactAlarmPermission reports the shadow's exact-alarm flag.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, messenger.call("checkExactAlarmPermission").value)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, messenger.call("checkExactAlarmPermission").value)
        messenger.call("requestExactAlarmPermission")
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.action)
        // The request screen targets this package through a package: data URI.
        assertEquals("package:com.evvalix.islamer_bani", screen.dataString)
    }

    @Test
    fun batteryOptimizationIsCheckedAndRequested() {
        assertEquals(false, messenger.call("isBatteryOptimizationIgnored").value)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations("com.evvalix.islamer_bani", true)
        assertEquals(true, messenger.call("isBatteryOptimizationIgnored").value)
        messenger.call("requestIgnoreBatteryOptimization")
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), openedScreens())
    }

    @Test
    fun startGeofencingSavesTheListAndRegistersEachMosqueWithATruncatedRadius() {
        // 120.7 is registered as 120, so the radius is truncated to a whole number before it
        // becomes a float. The saved JSON list holds both ids.
        assertEquals(true, messenger.call("startGeofencing", mapOf("mosques" to mosques, "radius" to 120.7)).value)
        assertEquals(listOf("m1", "m2"), geofences.map { it.id })
        assertEquals(listOf(120f, 120f), geofences.map { it.radius })
        assertTrue(prefs("FlutterSharedPreferences").getString("flutter.geofence_mosques", "")!!.contains("\"m2\""))
    }

    @Test
    fun startGeofencingDefaultsTheRadiusAndRefusesAMissingList() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // With no radius given, 100 is used.
        assertEquals(listOf(100f, 100f), geofences.map { it.radius })
        // Clears the geofences registered above, so the refused call can be shown to register
        // nothing.
        TaskSource.get(app).removeGeofences(GeofenceManager(app, 4).pendingIntentProvider.value)
        // A missing mosques list answers INVALID_ARGUMENTS instead of true.
        assertEquals("INVALID_ARGUMENTS", messenger.call("startGeofencing", mapOf("radius" to 50.0)).value)
        assertTrue(geofences.isEmpty())
    }

    @Test
    fun stopGeofencingRemovesTheGeofencesAndTheSavedList() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // Stopping clears the registrations and the saved list, and logs the success line under
        // GeofenceManager.
        assertEquals(true, messenger.call("stopGeofencing").value)
        assertTrue(geofences.isEmpty())
        assertTrue(!prefs("FlutterSharedPreferences").contains("flutter.geofence_mosques"))
        assertTrue(ShadowLog.getLogsForTag("GeofenceManager").any { it.msg == "Geofences removed" })
    }

    @Test
    fun updatePrayerAlarmsSchedulesOneAlarmPerEntry() {
        assertEquals(true, messenger.call("updatePrayerAlarms", mapOf("alarms" to listOf(alarm(1, "start"), alarm(2, "stop")))).value)
        val alarms = shadowOf(alarmManager).scheduledAlarms.sortedBy { it.triggerAtMs }
        // One alarm is scheduled per entry, each at that entry's own time.
        assertEquals(listOf(4_102_444_800_001L, 4_102_444_800_002L), alarms.map { it.triggerAtMs })
        // The start and stop types map to the START_SILENT and STOP_SILENT actions, in entry
        // order.
        assertEquals(
            listOf("com.evvalix.islamer_bani.ACTION_START_SILENT", "com.evvalix.islamer_bani.ACTION_STOP_SILENT"),
            alarms.map { shadowOf(it.operation).savedIntent.action },
        )
        // Calling without an alarms list answers INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", messenger.call("updatePrayerAlarms").value)
    }

    @Test
    fun cancelPrayerAlarmsAnswersTrueAndAnUnknownMethodIsNotImplemented() {
        assertEquals(true, messenger.call("cancelPrayerAlarms").value)
        // An unknown method falls through to notImplemented.
        assertEquals("notImplemented", messenger.call("somethingElse").text)
    }

    @Test
    fun theActiveSilentWindowRunsAndStopsTheForegroundService() {
        grant()
        val services = Services()
        messenger.call("startActiveSilentWindow")
        // Starting the window starts SilentForegroundService and silences the phone. Stopping it
        // stops the service and restores normal.
        assertEquals(listOf("started SilentForegroundService"), services.play())
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("stopActiveSilentWindow")
        assertEquals(listOf("stopped SilentForegroundService"), services.play())
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    @Test
    fun geofenceTransitionsSilenceAndRestore() {
        grant()
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        val insideMosque = { prefs("SilentModePrefs").getBoolean("is_inside_mosque", false) }
        // Transition 1 is an enter: it marks the phone as inside and silences it. Transition 2
        // exits, clears the flag and restores.
        report("m1", 1)
        assertEquals(true, insideMosque())
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        report("m1", 2)
        assertEquals(false, insideMosque())
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    @Test
    fun aGeofenceErrorIsLoggedAndChangesNothing() {
        grant()
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // An error code stops the event before any state is written, so there is no ringer change
        // and no inside flag.
        report("m2", 1, errorCode = 1000)
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        assertTrue(!prefs("SilentModePrefs").contains("is_inside_mosque"))
        assertTrue(ShadowLog.getLogsForTag("GeofenceReceiver").any { it.msg == "Geofence Error: 1000" })
    }

    @Test
    fun prayerAlarmsActOnlyInsideAMosque() {
        grant()
        messenger.call("updatePrayerAlarms", mapOf("alarms" to listOf(alarm(1, "start"))))
        // Outside a mosque, a start alarm leaves the ringer normal.
        fireAlarms()
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        report("m1", 1)
        // Restoring after the enter sets the ringer back to normal, so only the alarm can silence
        // it next.
        messenger.call("restoreSound")
        messenger.call("updatePrayerAlarms", mapOf("alarms" to listOf(alarm(1, "start"))))
        // Exactly one alarm fires, and inside the mosque it silences the phone.
        assertEquals(1, fireAlarms())
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("updatePrayerAlarms", mapOf("alarms" to listOf(alarm(2, "stop"))))
        fireAlarms()
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    /**
     * Drops the current registrations first, so only what the boot broadcast registers remains.
     */
    private fun reboot() {
        TaskSource.get(app).removeGeofences(GeofenceManager(app, 4).pendingIntentProvider.value)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
    }

    @Test
    fun bootRegistersTheSavedMosquesAgain() {
        // The 80 radius is saved with the list and used again on boot.
        messenger.call("startGeofencing", mapOf("mosques" to mosques, "radius" to 80.0))
        reboot()
        assertEquals(listOf("m1", "m2"), geofences.map { it.id })
        assertEquals(listOf(80f, 80f), geofences.map { it.radius })
    }

    @Test
    fun bootRegistersNothingWhenTheFeatureIsOffOrTheListIsMalformed() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // With the feature flag off, boot registers nothing.
        prefs("MosqueSilentPrefs").edit().putBoolean("is_mosque_silent_enabled", false).commit()
        reboot()
        assertTrue(geofences.isEmpty())
        prefs("MosqueSilentPrefs").edit().putBoolean("is_mosque_silent_enabled", true).commit()
        // The second entry lacks coordinates, and the whole list is skipped rather than
        // registering m1 alone.
        prefs("FlutterSharedPreferences").edit()
            .putString("flutter.geofence_mosques", """[{"id":"m1","lat":21.4,"lng":39.8},{"id":"m2"}]""").commit()
        reboot()
        assertTrue(geofences.isEmpty())
    }

    @Test
    fun theForegroundServiceFollowsGeofenceEventsWithWatchdogs() {
        grant()
        // Wraps a GeofenceEvent with the given transition into an intent carrying the service's
        // geofence-event action.
        val event = { transition: Int ->
            GeofenceEvent(-1, transition).fillIn(
                Intent(app, SilentForegroundService::class.java).setAction("com.evvalix.islamer_bani.ACTION_GEOFENCE_EVENT"))
        }
        // Starting without an action puts the service in the foreground and silences the phone.
        val service = Robolectric.buildService(SilentForegroundService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        service.withIntent(event(2)).startCommand(0, 2)
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        // An exit restores the ringer and schedules three watchdogs 15, 30 and 45 minutes ahead on
        // the elapsed clock.
        assertEquals(listOf(1, 2, 3).map { it * 15 * 60_000L }, shadowOf(alarmManager).scheduledAlarms
            .map { it.triggerAtMs - android.os.SystemClock.elapsedRealtime() }.sorted())
        service.withIntent(event(1)).startCommand(0, 3)
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        // An enter silences again and cancels all three watchdogs.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        service.destroy()
        // Destroying the service restores the ringer.
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    @Test
    fun aWatchdogAlarmRestoresTheRinger() {
        grant()
        val exit = GeofenceEvent(-1, 2).fillIn(
            Intent(app, SilentForegroundService::class.java).setAction("com.evvalix.islamer_bani.ACTION_GEOFENCE_EVENT"))
        Robolectric.buildService(SilentForegroundService::class.java, exit).create().startCommand(0, 1)
        // Silencing by hand after the exit makes the watchdog restore observable.
        setRingerMode(RINGER_MODE_SILENT)
        // All three watchdogs fire, and the ringer ends up normal.
        assertEquals(3, fireAlarms())
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }
}
