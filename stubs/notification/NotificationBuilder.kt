// Stand-in for androidx.core's notification builder (not served here): it builds a real
// Notification from its fields.
package notification

import android.app.Notification
import android.content.Context

class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField var title: CharSequence? = null
    @JvmField var text: CharSequence? = null
    @JvmField var priority = 0
    @JvmField val notification = Notification()

    /**
     * Uses only title, text, priority and notification.icon; androidx's builder also copies other
     * notification fields, such as flags.
     */
    @Suppress("DEPRECATION")
    fun build(): Notification = Notification.Builder(context, channelId)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(notification.icon)
        .setPriority(priority)
        .build()

    companion object {
        private const val MAX_TEXT_LENGTH = 5 * 1024

        @JvmStatic
        fun limitText(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_TEXT_LENGTH) text.subSequence(0, MAX_TEXT_LENGTH) else text
    }
}
