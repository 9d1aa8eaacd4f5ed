package channels

import android.app.NotificationChannel
import android.app.NotificationManager

object ServiceStarter {
    /** Nothing needs preparing before the channel is made. */
    @JvmStatic
    fun prepare() {}

    @JvmStatic
    fun createChannel(id: String) = NotificationChannel(id, "Silent Mode Service", NotificationManager.IMPORTANCE_LOW)
}
