package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.MMKVUtil
import com.google.gson.Gson

/**
 * Stores kv as the cached config reply and drops the reply PBConfigMgr holds in memory (the
 * singleton outlives a test), so the next lookup reads the stored one.
 */
fun seedPbConfig(kv: Map<String, String>) {
    val mgr = PBConfigMgr.getInstance()
    MMKVUtil.encodeString(mgr.cacheKey(), Gson().toJson(mapOf("kv" to kv, "md5" to "m")))
    PBConfigMgr::class.java.getDeclaredField("cachedReply").apply { isAccessible = true }.set(mgr, null)
}
