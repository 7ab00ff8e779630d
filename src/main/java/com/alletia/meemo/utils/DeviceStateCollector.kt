/*
 * Collects up to three boolean device flags. Each read runs in its own runCatching, so a failing
 * system service drops only its key and the others are still added.
 */
package com.alletia.meemo.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager

/** Device flags added to failure reports; a flag that can't be read is left out. */
object DeviceStateCollector {

    fun collectDeviceStates(ctx: Context): Map<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // True only when an active network exists and has the INTERNET capability; with no
            // active network caps is null and the flag is false.
            map["networkConnected"] = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        // isBackgroundRestricted exists from API 28 (P); below it the key is left out rather than
        // set to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                map["backgroundRestricted"] = am.isBackgroundRestricted
            }
        }
        runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            map["ignoringBatteryOptimizations"] = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }
        return map
    }
}
