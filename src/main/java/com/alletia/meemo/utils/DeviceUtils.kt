/*
 * Reports device and power state from Android system services. From config strings read through
 * PBConfigMgr, it decides whether the current device gets the widget guide, a forced portrait
 * rotation or a shortcut permission request. A config flag picks between two matching modes. The
 * older mode substring-matches a lowercased brand.sdk.model string against a JSON list, and the
 * newer one passes a "brand:rule" list to one shared DeviceConfigManager. The single-service
 * queries catch every Throwable and fall back to false, or to -2 for the standby bucket.
 */
package com.alletia.meemo.utils

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr

object DeviceUtils {

    private const val TAG = "DeviceUtils"

    private fun useNewDeviceConfig(): Boolean {
        return PBConfigMgr.getInstance().optBool("new_device_config", false)
    }
    /**
     * Created on first use by isDeviceInNewConfig and then reused by every caller, so each call
     * with a different JSON string replaces its rules.
     */
    private var configManager: DeviceConfigManager? = null

    fun getStandbyBucket(context: Context): Int {
        try {
            // The value stays -2 below Android P, where appStandbyBucket is not read, and -2 is
            // also returned when the lookup throws.
            var standbyBucket = -2
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                standbyBucket = usageStatsManager.appStandbyBucket
            }
            return standbyBucket
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return -2
    }

    fun getScreenAndPowerState(context: Context): Map<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()
        // 锁屏
        map["keyguardLocked"] = isKeyguardLocked(context)
        // 亮屏
        map["screenOn"] = isScreenOn(context)
        // 省电模式
        map["powerSave"] = isPowerSaveMode(context)
        // 设备空闲
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The idle key exists only from Android M on, so callers must handle its absence from
            // the map.
            map["idle"] = isDeviceIdle(context)
        }
        return map
    }

    fun getAllDeviceStates(context: Context): Map<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()

        map.putAll(DeviceStateCollector.collectDeviceStates(context))
        // Added second, so these entries overwrite any keys of the same name from
        // DeviceStateCollector.
        map.putAll(getScreenAndPowerState(context))

        return map
    }

    fun getDeviceInfo(): String {
        // For example, brand "Samsung", SDK 35 and model "SM-X1" give "samsung.35.sm-x1".
        return ("${Build.BRAND}" + "." + "${Build.VERSION.SDK_INT}" + "." + Build.MODEL)
            .lowercase()
    }

    fun isCurDeviceInWhiteList(jsonArrayStr: String) : Boolean {
        try {
            if (jsonArrayStr.isNotEmpty()) {
                val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type // 手机品牌列表
                val whiteList: List<String>? = Gson().fromJson(jsonArrayStr, type)
                if(whiteList != null && whiteList.isNotEmpty()) {
                    val curDeviceInfo = getDeviceInfo()
                    TLog.d(TAG, "isCurDeviceInWhiteList curDeviceInfo:$curDeviceInfo")
                    // Uses a substring match on the lowercased entry, so "samsung.35" matches
                    // "samsung.35.sm-x1" and a bare brand matches every model of that brand.
                    // Malformed JSON lands in the catch and gives false.
                    return whiteList.firstOrNull{curDeviceInfo.contains(it.lowercase())} != null
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "please check input param whether is a json array string!", t)
        }
        return false
    }

    // 按品牌与系统版本规则匹配当前机型
    fun isDeviceInNewConfig(jsonArrayStr: String): Boolean {
        // The first call builds the manager from this string. Later calls go through updateConf,
        // which parses again only when the string differs from the last one applied.
        if (configManager == null) {
            configManager = DeviceConfigManager(jsonArrayStr)
        } else {
            configManager?.updateConf(jsonArrayStr)
        }
        return configManager!!.isCurrentDeviceSupported()
    }

    fun isDeviceIdle(context: Context): Boolean {
        // Like the other state queries, a thrown error is printed and reported as false, which
        // callers cannot tell apart from a real false.
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isDeviceIdleMode
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    fun isWidgetGuideSupported() : Boolean {
        var result = false
        // The flag chooses the rule format: "brand:rule" entries for DeviceConfigManager, or plain
        // substrings for the whitelist.
        if (useNewDeviceConfig()) {
            TLog.d(TAG, "isCurDeviceInWhiteList useNewDeviceConfig")
            val launchWidgetGuideCfg = PBConfigMgr.getInstance().optString(
                "new_widget_guide_manu",
                "[\"infinix:+\",\"tecno:+\",\"vivo:+\", \"samsung:35+\", \"oppo:35+\"]"
            )
            TLog.i(TAG, " manu:${Build.MANUFACTURER} launchWidgetGuideCfg:${launchWidgetGuideCfg}")
            result = DeviceUtils.isDeviceInNewConfig(launchWidgetGuideCfg)
        } else {
            val launchWidgetGuideCfg = PBConfigMgr.getInstance().optString(
                "widget_guide_manu",
                "[\"infinix\",\"tecno\",\"vivo\"]"
            )
            TLog.i(TAG, " manu:${Build.MANUFACTURER} launchWidgetGuideCfg:${launchWidgetGuideCfg}")
            result = DeviceUtils.isCurDeviceInWhiteList(launchWidgetGuideCfg)
        }
        return result
    }

    fun isKeyguardLocked(context: Context): Boolean {
        try {
            val keyguardManager  = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // 锁屏
            return keyguardManager.isKeyguardLocked
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    fun isNeedRotateToPortrait(context: Context) : Boolean {
        try {
            // The same flag as in isWidgetGuideSupported switches this check between the
            // rule-based format and the substring whitelist.
            if (useNewDeviceConfig()) {
                var configStr = PBConfigMgr.getInstance().optString(
                    "new_rotate_portrait_device",
                    "[\"infinix:+\",\"tecno:+\",\"nubia:+\", \"samsung:35+\"]"
                )
                // Shares the manager with isWidgetGuideSupported, so when callers alternate, each
                // one's list is parsed again every time.
                return isDeviceInNewConfig(configStr)
            } else {
                // 机型在名单中时需要强制旋转屏幕为竖屏
                var targetJsonArray = PBConfigMgr.getInstance().optString("rotate_portrait_device",
                    "[\"infinix\",\"tecno\",\"nubia\", \"samsung.35\", \"samsung.36\"]")
                // Only a match is logged at info level; otherwise the device string is logged and
                // false is returned.
                var result = isCurDeviceInWhiteList(targetJsonArray)
                if (result) {
                    TLog.i(TAG, "cur device is need rotate")
                    return true
                } else {
                    TLog.d(TAG, "no need rotate screen, device info:${getDeviceInfo()}")
                }
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "isNeedRotateToPortrait", t)
        }
        return false
    }

    fun isPowerSaveMode(context: Context): Boolean {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // 省电模式
            return powerManager.isPowerSaveMode
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    fun isScreenOn(context: Context): Boolean {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // 亮屏
            return powerManager.isInteractive
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    fun needRequestPermForPinWidget(context: Context) : Boolean {
        val isReqPermBeforePinWidget = PBConfigMgr.getInstance()
            .optBool("req_perm_before_pin_widget", true)
        val needReqShortcutPermForWidget = DeviceUtils.needReqShortcutPermForWidget(context)
        // Both must hold: the config flag, which defaults to true, and the shortcut permission
        // check.
        return isReqPermBeforePinWidget && needReqShortcutPermForWidget
    }

    fun needReqShortcutPermForWidget(context: Context): Boolean {
        var result = false
        try {
            // Any exception from the checker is swallowed, which leaves the result false.
            result = ShortcutPermissionChecker.isCheckSupported() && ShortcutPermissionChecker.isPermissionDenied(context)
        } catch (e: Throwable) {
        }
        TLog.d(TAG, "needReqShortcutPermForWidget " +
                " result:$result")
        return result
    }
}
