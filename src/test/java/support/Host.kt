/*
 * Test helpers that play the device, Android and the Dart caller around the plugin, through
 * Robolectric's shadows of the one test application. Every helper that sets off work (a channel
 * call, a geofence report, fired alarms, service playback) drains the main looper afterwards, so
 * callers check settled state. Services keeps its controllers between play() calls, so one
 * instance should last a whole test or script.
 */
package support

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sources.TaskSource

/** What Android and the Dart side do around the app and the plugin, for the tests and the runner. */
const val CHANNEL = "com.islamer_bani/phone_silent"

val app: Application get() = RuntimeEnvironment.getApplication()

val ringerMode: Int get() = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode

val alarmManager: AlarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

/**
 * Runs every task queued on the main looper, so work posted by receivers, services or the plugin
 * is done before anyone checks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The user allows notification-policy access in the settings screen. */
fun grant() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    .setNotificationPolicyAccessGranted(true)

fun setRingerMode(mode: Int) {
    (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = mode
}

val mosques = listOf(
    mapOf("id" to "m1", "lat" to 21.4225, "lng" to 39.8262),
    mapOf("id" to "m2", "lat" to 24.4672, "lng" to 39.6112),
)

/** The device reports a transition (or an error) for a registered geofence; Android delivers it. */
fun report(id: String, transition: Int, errorCode: Int = -1) {
    // False means no geofence has that id; check then throws IllegalStateException, failing the
    // test at the bad report.
    check(TaskSource.get(app).report(id, transition, errorCode)) { "no geofence $id" }
    idle()
}

/** Records the reply to one method call. */
class Reply : MethodChannel.Result {
    /**
     * On error, value takes the code, so only text tells success("X") from error("X"); text stays
     * "no reply" if the handler never answers.
     */
    var value: Any? = null
    var text = "no reply"

    override fun success(result: Any?) {
        value = result
        text = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = errorCode
        text = "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}

/** The Dart side calls a method on the channel; the main looper then runs what was posted. */
fun BinaryMessenger.call(method: String, arguments: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    // getValue throws NoSuchElementException when nothing is registered on CHANNEL, as after
    // onDetachedFromEngine.
    handlers.getValue(CHANNEL).onMethodCall(MethodCall(method, arguments), reply)
    idle()
    return reply
}

/** Fires every scheduled alarm, in time order, and returns how many fired. */
fun fireAlarms(): Int {
    // sorted() copies the list, so alarms that a fired receiver schedules wait for the next call.
    val alarms = shadowOf(alarmManager).scheduledAlarms.sorted()
    alarms.forEach { shadowOf(alarmManager).fireAlarm(it) }
    idle()
    return alarms.size
}

/** Plays Android for services: runs those started, destroys those stopped; tells what it did. */
class Services {
    /**
     * A second start of a running service reuses its controller, so onCreate runs once and
     * onStartCommand runs again.
     */
    private val running = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    fun play(): List<String> {
        val done = ArrayList<String>()
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            done += "started ${name.substringAfterLast('.')}" + (intent.action?.let { " ($it)" } ?: "")
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
            done += "stopped ${intent.component!!.className.substringAfterLast('.')}"
        }
        // filter builds a new list, so removing from running inside forEach does not break the
        // iteration.
        running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            running.remove(it.key)
            it.value.destroy()
            done += "stopped ${it.key.substringAfterLast('.')} itself"
        }
        idle()
        return done
    }
}

/** The actions of the screens opened since the last look, in the order they opened. */
fun openedScreens(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action ?: "?" }.toList().reversed()
