/*
 * Plays a script of one command per line and prints a transcript: each line is echoed, then handed
 * to a Host.kt helper or, for any other first word, sent as a channel method whose optional JSON
 * object becomes Kotlin maps and lists. After every line the looper is drained, and opened
 * screens, service changes and the ringer mode are printed. One Services instance serves the whole
 * script, and System.err stays silenced until the run ends, even when it ends by an exception.
 */
package support

import android.content.Intent
import androidx.work.WorkManager
import com.evvalix.islamer_bani.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sources.TaskSource
import teltero.TelteRoPlugin
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

/**
 * Starts the app (-Dside=app: Robolectric creates MainActivity) or the plugin (-Dside=plugin:
 * TelteRoPlugin attached to a binding) and plays the lines of the file -Dinput names, as the Dart
 * side, the user, the device and Android would. Not a test: surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner::class)
class Runner {
    /**
     * Recursive, so {"mosques":[{"id":"m1"}]} becomes a map holding a list of maps, and
     * JSONObject.NULL becomes null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun play() {
        val side = System.getProperty("side", "app")
        val messenger = if (side == "plugin") {
            BinaryMessenger().also { TelteRoPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, it)) }
        } else {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().messenger
        }
        val services = Services()
        val err = System.err
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        try {
            for (line in File(System.getProperty("input", "examples/$side.txt")).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val word = line.substringBefore(' ')
                // A line without a space gives an empty rest, which a method call turns into null
                // arguments.
                val rest = line.substringAfter(' ', "")
                when (word) {
                    "grant" -> grant()
                    "enter", "exit", "dwell" -> {
                        val transition = mapOf("enter" to 1, "exit" to 2, "dwell" to 4).getValue(word)
                        // Unlike report() in Host.kt, an unknown id is printed and the script goes
                        // on.
                        if (!TaskSource.get(app).report(rest, transition)) println("no geofence $rest for $word")
                    }
                    "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                    "alarms" -> println("${fireAlarms()} alarms fired")
                    "work" -> println("work: " + (WorkManager.getInstance(app).runNow("mosque_silent_refresh_work")
                        ?.javaClass?.simpleName ?: "none enqueued"))
                    else -> println(messenger.call(word, rest.ifEmpty { null }?.let { plain(JSONObject(it)) as Map<String, Any?> }).text)
                }
                idle()
                openedScreens().forEach { println("opened $it") }
                services.play().forEach(::println)
                // AudioManager's silent, vibrate and normal modes are 0, 1 and 2, which are this
                // list's indexes.
                println("ringer: " + listOf("silent", "vibrate", "normal")[ringerMode])
            }
        } finally {
            System.setErr(err)
        }
    }
}
