/*
 * start goes through ContextCompat.startForegroundService, which on Android O and later obliges
 * ForegroundService to call startForeground; stop ends it.
 */
package foreground

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object ForegroundServiceController {
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, ForegroundService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, ForegroundService::class.java))
    }
}
