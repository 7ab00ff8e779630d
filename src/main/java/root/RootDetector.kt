/*
 * Runs three checks, cheapest first, and stops at the first hit: the build tags, then whether an
 * su file exists at any listed path, then whether any listed root-manager package is installed.
 */
package root

import android.content.Context
import android.os.Build
import java.io.File

object RootDetector {
    private val suPaths = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    )
    private val rootApps = arrayOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser")

    /** A test-keys build, an su binary or an installed root manager counts as rooted. */
    fun isDeviceRooted(context: Context): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        if (suPaths.any { File(it).exists() }) return true
        return rootApps.any {
            // getPackageInfo throws NameNotFoundException for an absent package, which counts here
            // as not installed.
            try {
                context.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
