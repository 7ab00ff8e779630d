/*
 * Each start command ensures the low-importance channel exists on Android O and later, builds an
 * ongoing notification on it, and promotes the service with startForeground, which a service
 * launched through startForegroundService must call promptly. START_NOT_STICKY tells the system
 * not to recreate the service after killing it. onBind returns null, so the service can't be
 * bound. ForegroundServiceController starts and stops it.
 */
package foreground

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.alletia.meemo.appwidget.R

/** Keeps the app in the foreground while Dart asks for it, showing an ongoing notification. */
class ForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists raises no error, so repeating it on every
            // start command is harmless.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.foreground_channel_name), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_foreground_service)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.foreground_service_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "foreground_service"
        const val NOTIFICATION_ID = 1001
    }
}
