package com.alletia.meemo.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store. It keeps MMKV's call forms over SharedPreferences, since MMKV's
 * native library does not load on the JVM host.
 */
object MMKVUtil {

    private const val NAME = "mmkv_default"

    private fun prefs(): SharedPreferences =
        AppInfoUtils.context().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun encodeString(key: String, value: String?) = prefs().edit().putString(key, value).apply()

    fun decodeString(key: String, default: String = ""): String = prefs().getString(key, default) ?: default

    fun encodeBool(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    fun decodeBool(key: String, default: Boolean = false): Boolean = prefs().getBoolean(key, default)

    fun encodeInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()

    fun decodeInt(key: String, default: Int = 0): Int = prefs().getInt(key, default)

    fun encodeLong(key: String, value: Long) = prefs().edit().putLong(key, value).apply()

    fun decodeLong(key: String, default: Long = 0L): Long = prefs().getLong(key, default)

    fun hasKey(key: String): Boolean = prefs().contains(key)

    fun remove(key: String) = prefs().edit().remove(key).apply()

    /** Removes every key the predicate accepts and returns how many were removed. */
    fun removeKeyContains(predicate: (String) -> Boolean): Int {
        val keys = prefs().all.keys.filter(predicate)
        val editor = prefs().edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
        return keys.size
    }
}
