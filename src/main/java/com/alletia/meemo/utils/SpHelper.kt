package com.alletia.meemo.utils

/** Hands on to MMKVUtil, so its records share the store with the callers of MMKVUtil. */
object SpHelper {
    fun putString(key: String, value: String) = MMKVUtil.encodeString(key, value)

    fun getString(key: String, default: String): String = MMKVUtil.decodeString(key, default)
}
