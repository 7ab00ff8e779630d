package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.StatFs
import com.alletia.common.log.TLog
import java.net.URLEncoder
import java.util.TimeZone

/**
 * App and package facts. The context is the process's Application when it can be reached, else
 * the one init was given at the app's start.
 */
object AppInfoUtils {

    private const val TAG = "AppInfoUtils"
    private const val AAR_VERSION = "1.0"

    @Volatile
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext ?: ctx
    }

    /** For widget and background processes that start without the app's init. */
    fun ensureInit() {
        if (appContext == null) {
            currentApplication()?.let { init(it) }
        }
    }

    fun context(): Context =
        currentApplication() ?: appContext ?: throw IllegalStateException("AppInfoUtils: no context")

    @SuppressLint("PrivateApi")
    private fun currentApplication(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: Throwable) {
        null
    }

    /** URL-encodes a value so it is header-safe ASCII; null gives "". */
    fun encodeValue(value: String?): String {
        if (value == null) return ""
        return try {
            URLEncoder.encode(value, "UTF-8")
        } catch (e: Throwable) {
            ""
        }
    }

    fun packageName(): String = context().packageName

    fun cpuArch(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    fun getCpuArch(): String = cpuArch()

    /** This module's version. */
    fun aarVersion(): String = AAR_VERSION

    fun systemLang(): String = Resources.getSystem().configuration.locales[0].toLanguageTag()

    fun timeZone(): String = TimeZone.getDefault().id

    /** Offset from UTC in minutes, daylight saving included. */
    fun timeZoneOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    /** The host app's version code. */
    fun gameVersionCode(): Long = try {
        val ctx = context()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (e: Throwable) {
        TLog.e(TAG, "gameVersionCode", e)
        0L
    }

    /** The host app's version name, "" when unknown. */
    fun getAppVersion(): String = try {
        val ctx = context()
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Throwable) {
        TLog.e(TAG, "getAppVersion", e)
        ""
    }

    /** true for true, "1" and "true". */
    fun parseBoolean(value: Any?): Boolean = value == true || value == "1" || value == "true"

    /** The resource's entry name, or its number when it has none. */
    fun resourceName(ctx: Context, resId: Int): String = try {
        ctx.resources.getResourceEntryName(resId)
    } catch (e: Throwable) {
        resId.toString()
    }

    /** Free bytes on the file system holding path; 0 for null or an unreadable path. */
    fun getAvailableSize(path: String?): Long {
        if (path == null) return 0L
        return try {
            StatFs(path).availableBytes
        } catch (e: Throwable) {
            0L
        }
    }

    fun getInternalAvailableSize(): Long = getAvailableSize(context().filesDir.absolutePath)
}
