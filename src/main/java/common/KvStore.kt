/*
 * Each method passes its arguments unchanged to the matching MMKVUtil call, so defaults and key
 * handling are MMKVUtil's. getString alone supplies its own default when the caller gives none.
 */
package common

import com.alletia.meemo.utils.MMKVUtil

/** Hands on to MMKVUtil, the app's one key-value store. */
object KvStore {
    fun getString(key: String, default: String = ""): String = MMKVUtil.decodeString(key, default)

    fun putLong(key: String, value: Long) = MMKVUtil.encodeLong(key, value)

    fun getLong(key: String, default: Long): Long = MMKVUtil.decodeLong(key, default)

    fun getInt(key: String, default: Int): Int = MMKVUtil.decodeInt(key, default)

    fun removeKeys(predicate: (String) -> Boolean) {
        MMKVUtil.removeKeyContains(predicate)
    }
}
