// Stand-in for the TikTok Open SDK app check (the SDK is not served): TikTok counts as installed
// when the package manager knows one of its two packages.
package com.tiktok.open.sdk.core.appcheck

import android.content.Context
import android.content.pm.PackageManager

object TikTokAppCheckUtil {
    private val PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

    fun isTikTokAppInstalled(context: Context): Boolean = installedPackage(context) != null

    internal fun installedPackage(context: Context): String? = PACKAGES.firstOrNull {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
