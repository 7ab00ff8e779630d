/*
 * Answers the foreground check by scanning ActivityManager's running processes for one named after
 * the package.
 */
package appstate

import android.app.ActivityManager
import android.content.Context

object AppStateUtil {
    /** True when this app's process runs with foreground importance. */
    fun isAppForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not foreground.
        val processes = am.runningAppProcesses ?: return false
        return processes.any {
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
