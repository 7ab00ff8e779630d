/*
 * Any single Build value matching a known emulator pattern is enough, since the checks are joined
 * by OR and stop at the first hit. The generic brand counts only when the device name is generic
 * too.
 */
package emulator

import android.os.Build

object EmulatorDetector {
    /** Matches the build values the Android emulator, Genymotion and common x86 emulators report. */
    fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.FINGERPRINT.contains("vbox") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
    }
}
