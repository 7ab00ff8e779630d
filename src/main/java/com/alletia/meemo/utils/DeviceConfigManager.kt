/*
 * Builds DeviceRule objects from a JSON array of "brand:value" strings and reports whether a brand
 * and API level match any of them. The constructor first builds rules from a built-in default
 * list. It then applies the given JSON through updateConf, which later callers can run again to
 * replace the rules.
 */
package com.alletia.meemo.utils

import android.os.Build
import com.google.gson.Gson
import com.alletia.common.log.TLog

class DeviceConfigManager(configJson: String) {
    private val rawConfig: String = configJson
    private var rules: List<DeviceRule>
    private var configStrings: List<String> = listOf("samsung:35+")
    /**
     * Holds the last JSON string that updateConf accepted; an identical string is skipped without
     * parsing it again.
     */
    private var appliedConfig: String = ""

    init {
        rules = configStrings.map { rule ->
            val parts = rule.split(":")
            // Each rule is split at ':', so "samsung:35+" gives "samsung" and "35+". A string
            // without ':' throws here.
            DeviceRule(parts[0], parts[1])
        }

        updateConf(configJson)
    }

    // 检查当前设备
    fun isCurrentDeviceSupported(): Boolean {
        return isDeviceSupported(Build.BRAND, Build.VERSION.SDK_INT)
    }

    // 检查单个设备
    fun isDeviceSupported(currentBrand: String, apiLevel: Int): Boolean {
        return rules.any { it.matches(currentBrand, apiLevel) }
    }

    fun updateConf(configJsonList: String) {
        try {
            if(configJsonList.isEmpty()) {
                TLog.e(TAG, "init jsonList is empty")
                return
            }
            if(appliedConfig == configJsonList) {
                TLog.d(TAG, "init jsonList is same")
                return
            }  else {
                appliedConfig = configJsonList
            }
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            val ruleStrings: List<String>? = Gson().fromJson(configJsonList, type)

            // An empty array is only logged: the rules still become empty, and then no device
            // matches.
            if (ruleStrings != null && ruleStrings.isEmpty()) {
                TLog.e(TAG, "init jsonList is empty")
            }
            configStrings = ruleStrings!!
            rules = configStrings.map { rule ->
                val parts = rule.split(":")
                DeviceRule(parts[0], parts[1])
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "DeviceConfigManager"
    }
}
