/*
 * Robolectric tests that attach TelteRoPlugin to a stub messenger and call its channel methods as
 * the Dart side would. They then play the user and the device with Host.kt helpers (grant, report,
 * fireAlarms, Services) and check the ringer mode, the registered geofences, the SilentModePrefs
 * store, the unique refresh work and the scheduled alarms. JUnit builds a new instance per test
 * and Robolectric a new application, so each test gets its own plugin, messenger and preferences,
 * and, through the WorkManager stub's per-context map, its own enqueued work.
 */
package teltero

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager.RINGER_MODE_NORMAL
import android.media.AudioManager.RINGER_MODE_SILENT
import android.media.AudioManager.RINGER_MODE_VIBRATE
import android.os.PowerManager
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import sources.TaskSource
import support.Services
import support.alarmManager
import support.app
import support.call
import support.fireAlarms
import support.grant
import support.mosques
import support.openedScreens
import support.report
import support.ringerMode
import support.setRingerMode

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = TelteRoPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    /**
     * Getters, so each read shows the state at that moment; refreshWork, for one, turns null once
     * the work is cancelled.
     */
    private val geofences get() = TaskSource.get(app).geofences
    private val store get() = app.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
    private val refreshWork get() = WorkManager.getInstance(app).enqueuedWork("mosque_silent_refresh_work")

    @Before
    fun attach() {
        binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        plugin.onAttachedToEngine(binding)
    }

    /**
     * Ids count from 1 and times rise by one millisecond per entry, so alarms("start", "stop")
     * gives ids 1 and 2, and sorting by trigger time keeps that order.
     */
    private fun alarms(vararg types: String) =
        mapOf("alarms" to types.mapIndexed { i, type -> mapOf("id" to i + 1, "time" to 4_102_444_800_000L + i, "type" to type) })

    @Test
    fun silentVibrateAndRestoreKeepTheModeSavedFirst() {
        grant()
        setRingerMode(RINGER_MODE_VIBRATE)
        // Nothing is saved yet, and the ringer ends normal rather than going back to vibrate.
        messenger.call("restoreSound")
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        messenger.call("setSilent")
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("setVibrate")
        assertEquals(RINGER_MODE_VIBRATE, ringerMode)
        // Normal is the mode that stood before setSilent; the setVibrate in between did not
        // replace the saved mode.
        messenger.call("restoreSound")
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    @Test
    fun withoutPolicyAccessTheRingerIsLeftAlone() {
        // There is no grant(), so the shadow notification manager denies policy access.
        messenger.call("setSilent")
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        assertTrue(ShadowLog.getLogsForTag("[SILENT_MODE_BG]").any { it.msg.contains("no notification policy access") })
    }

    @Test
    fun permissionsAreRequestedThroughSettingsScreensAndChecked() {
        messenger.call("requestIgnoreBatteryOptimization")
        messenger.call("requestDNDPermission")
        messenger.call("requestExactAlarmPermission")
        // The screens come back in the order in which the three calls opened them.
        assertEquals(
            listOf(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            ),
            openedScreens(),
        )
        assertEquals(false, messenger.call("isBatteryOptimizationIgnored").value)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, messenger.call("isBatteryOptimizationIgnored").value)
        grant()
        assertEquals(true, messenger.call("checkDNDPermission").value)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, messenger.call("checkExactAlarmPermission").value)
    }

    @Test
    fun theBatteryRequestFallsBackToTheGeneralList() {
        // With checkActivities on, Robolectric makes startActivity throw ActivityNotFoundException
        // when nothing resolves the intent; only the general list resolves, so the direct request
        // fails and the plugin falls back to the list.
        shadowOf(app).checkActivities(true)
        val general = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(general, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatterySettings" }
        })
        messenger.call("requestIgnoreBatteryOptimization")
        assertEquals(listOf(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), openedScreens())
    }

    @Test
    fun startGeofencingRegistersStoresAndEnqueuesTheRefresh() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques, "radius" to 150.0))
        assertEquals(listOf("m1", "m2"), geofences.map { it.id })
        // The radius arrives as a Double and is kept on each geofence as a Float.
        assertEquals(listOf(150f, 150f), geofences.map { it.radius })
        assertEquals(150f, store.getFloat("mosque_geofence_radius", 0f))
        assertTrue(store.getString("mosque_geofence_data", "")!!.contains("\"m1\""))
        assertNotNull(refreshWork)
    }

    @Test
    fun aSecondStartKeepsTheEnqueuedRefresh() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        val first = refreshWork
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // Under KEEP the stub leaves the first request in place, so the same object comes back.
        assertSame(first, refreshWork)
    }

    @Test
    fun stopGeofencingRemovesClearsAndCancels() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        messenger.call("stopGeofencing")
        assertTrue(geofences.isEmpty())
        // Both keys are removed, not set to empty values.
        assertTrue(!store.contains("mosque_geofence_data") && !store.contains("mosque_geofence_radius"))
        assertNull(refreshWork)
    }

    @Test
    fun updatePrayerAlarmsStoresAndSchedulesThem() {
        messenger.call("updatePrayerAlarms", alarms("start", "stop"))
        assertTrue(store.getString("prayer_alarm_data", "")!!.contains("\"stop\""))
        val scheduled = shadowOf(alarmManager).scheduledAlarms.sortedBy { it.triggerAtMs }
        // The alarm type travels as a string extra on the PendingIntent's intent.
        assertEquals(listOf("start", "stop"), scheduled.map { shadowOf(it.operation).savedIntent.getStringExtra("type") })
        assertEquals(PrayerAlarmReceiver::class.java.name, shadowOf(scheduled[0].operation).savedIntent.component!!.className)
    }

    @Test
    fun cancelPrayerAlarmsFindsWhatWasScheduled() {
        messenger.call("updatePrayerAlarms", alarms("start", "stop"))
        messenger.call("cancelPrayerAlarms")
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        assertTrue(!store.contains("prayer_alarm_data"))
    }

    @Test
    fun theActiveSilentWindowRunsTheServiceInTheForeground() {
        grant()
        val services = Services()
        messenger.call("startActiveSilentWindow")
        // Robolectric only queues the start; play() runs it, and the ringer is silent only after
        // that.
        assertEquals(listOf("started SilentModeService (START_SILENT)"), services.play())
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("stopActiveSilentWindow")
        // STOP_SILENT arrives as a second start command to the same running service, which then
        // stops itself.
        assertEquals(
            listOf("started SilentModeService (STOP_SILENT)", "stopped SilentModeService itself"),
            services.play(),
        )
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }

    @Test
    fun anUnknownMethodIsNotImplementedAndDetachingClearsTheHandler() {
        // value stays null on notImplemented, so text is what shows it.
        assertEquals("notImplemented", messenger.call("somethingElse").text)
        plugin.onDetachedFromEngine(binding)
        // Detaching clears the handler, and the stub's setMethodCallHandler(null) removes the map
        // entry.
        assertTrue(messenger.handlers.isEmpty())
    }

    @Test
    fun geofenceEnterAndDwellSilenceAndExitRestores() {
        grant()
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // 1 is enter; report fails the test if m1 was not registered.
        report("m1", 1)
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        report("m1", 2)
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        // 4 is dwell, which silences just as enter does, here for the other mosque.
        report("m2", 4)
        assertEquals(RINGER_MODE_SILENT, ringerMode)
    }

    @Test
    fun aGeofenceErrorIsLoggedAndChangesNothing() {
        grant()
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        report("m1", 1, errorCode = 1000)
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
        assertTrue(ShadowLog.getLogsForTag("MosqueGeofence").any { it.msg == "Event error: 1000" })
    }

    @Test
    fun theRefreshWorkRegistersAndSchedulesAgain() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques, "radius" to 90.0))
        messenger.call("updatePrayerAlarms", alarms("start"))
        // With every geofence and alarm removed, the refresh work is the only way they come back.
        TaskSource.get(app).removeGeofences(geofence.GeofenceHelper(app).geofencePendingIntent)
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        // The stub runs the worker on this thread and returns its result directly.
        assertTrue(WorkManager.getInstance(app).runNow("mosque_silent_refresh_work") is ListenableWorker.Result.Success)
        // The radius comes from the stored 90, not from any default.
        assertEquals(listOf(90f, 90f), geofences.map { it.radius })
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
    }

    @Test
    fun aRefreshThatThrowsFails() {
        messenger.call("startGeofencing", mapOf("mosques" to mosques))
        // commit() writes synchronously, so the worker reads the broken text and throws while
        // parsing it.
        store.edit().putString("mosque_geofence_data", "not json").commit()
        assertTrue(WorkManager.getInstance(app).runNow("mosque_silent_refresh_work") is ListenableWorker.Result.Failure)
    }

    @Test
    fun aStartAlarmSilencesAndAStopAlarmRestores() {
        grant()
        messenger.call("updatePrayerAlarms", alarms("start"))
        fireAlarms()
        assertEquals(RINGER_MODE_SILENT, ringerMode)
        messenger.call("updatePrayerAlarms", alarms("stop"))
        fireAlarms()
        assertEquals(RINGER_MODE_NORMAL, ringerMode)
    }
}
