// Stand-in for the Flutter activity (the engine is not served here): on create it hands its
// messenger to the configure hook, where the app registers its channels.
package embedding

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.BinaryMessenger

open class HostActivity : Activity() {
    val messenger = BinaryMessenger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(messenger)
    }

    /**
     * FlutterActivity passes a FlutterEngine here, not a messenger.
     */
    open fun configureFlutterEngine(messenger: BinaryMessenger) {}
}
