/*
 * Holds the client key-value configuration as a process-wide singleton, fetching it from the
 * "/config/clientkv" endpoint and falling back to a JSON copy of the last good reply stored in
 * MMKV. fetchConfig answers from the in-memory reply or the disk copy unless forced; otherwise it
 * calls the network, persists non-empty replies with their md5 and updates both in-memory fields.
 * getValue and the typed opt readers consult cachedReply and load it from disk when it has no
 * entries. isSwitchOn passes one config value to BitSetSwitch before reading a bit.
 */
package com.alletia.meemo.utils.config

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReply
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.meemo.utils.iswitch.BitSetSwitch
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import flags.BoolFlagStore
import flags.ConfigCallback
import java.util.HashMap

/**
 * Description: 存储客户端kv相关配置
 */
class PBConfigMgr private constructor() {
    companion object {
        fun getInstance(): PBConfigMgr = Singleton.instance
    }

    /**
     * The holder object is initialised on first access, so the instance is created lazily and only
     * once.
     */
    private object Singleton {
        val instance = PBConfigMgr()
    }
    
    /**
     * Read by getValue; filled from disk by getValue or fetchConfig and replaced by each
     * successful network reply.
     */
    private var cachedReply: ClientKVReply? = null
    /**
     * Set only from a successful network reply, so a non-forced fetchConfig returns it before
     * touching disk.
     */
    private var remoteReply: ClientKVReply? = null

    /**
     * A non-empty cachedReply answers at once; otherwise the disk copy is read again on every
     * call, so lookups keep reaching MMKV while no non-empty config exists. Returns null when the
     * key or the whole config is missing.
     */
    fun getValue(key: String): String? {
        /**
         * 优先使用请求成功后保存的缓存
         */
        val kv = cachedReply?.kv
        if (kv?.isNotEmpty() == true) {
            return cachedReply?.kv?.get(key)
        }

        /**
         * 请求失败的话 兜底使用磁盘缓存
         */
        cachedReply = readCache()
        return cachedReply?.kv?.get(key)
    }

    /**
     * Returns null when nothing is stored under the current environment key or the JSON cannot be
     * parsed; a parse failure is logged, not thrown.
     */
    private fun readCache(): ClientKVReply? {
        val json = MMKVUtil.decodeString(cacheKey(), "")
        if (json.isNullOrEmpty()) {
            return null
        }
        return try {
            Gson().fromJson(json, ClientKVReply::class.java)
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "readCache fromJson e:$e")
            null
        }
    }

    /**
     * forceRequest skips both caches; fallbackToDiskCache lets a non-forced call answer from disk
     * when the network reply held in memory is empty. Cached answers go to the callback
     * immediately with code 0; network answers arrive later.
     */
    fun fetchConfig(
        req: ClientKVReq,
        callback: ConfigCallback?,
        forceRequest: Boolean,
        fallbackToDiskCache: Boolean
    ) {
        /**
         * 优先使用请求成功后保存的缓存
         */
        if (!forceRequest) {
            if (remoteReply?.kv?.isNotEmpty() == true) {
                callback?.onResult(0, remoteReply!!.kv!!)
                return
            }

            /**
             * 请求失败的话 兜底使用磁盘缓存
             */
            if (fallbackToDiskCache) {
                // The disk copy is read only while cachedReply is null; a loaded but empty reply
                // is kept, and the call falls through to the network.
                cachedReply = cachedReply ?: readCache()
                if (cachedReply?.kv?.isNotEmpty() == true) {
                    callback?.onResult(0, cachedReply!!.kv!!)
                    return
                }
            }
        }

        // md5 of the last persisted reply, read before the request so the reply's md5 can be
        // compared with it.
        val md5 = MMKVUtil.decodeString("pb_config_md5", "")
        CoreNet.getInstance().request(
            "/config/clientkv",
            req, object : INetCallback<ClientKVReply> {
                override fun onResult(resultCode: Int, msg: String, reply: ClientKVReply?) {
                    TLog.d(
                        "PBConfigMgr",
                        "get pb config:$resultCode" +
                                " msg:$msg" +
                                " key:${cacheKey()}" +
                                " data=${reply?.kv?.size}, switch:${reply?.kv?.get("enable_smart_widget")}"
                    )
                    // All reply handling sits inside this check, so with a null callback the
                    // response is neither kept in memory nor written to disk.
                    if (callback != null) {
                        if (resultCode == 0 && (reply != null)) {
                            // A changed md5 together with a non-null but empty kv is reported as
                            // an event; an unchanged md5 or a null kv is not reported.
                            if (md5 != reply.md5) {
                                if (reply.kv?.isEmpty() == true) {
                                    /**
                                     * 服务器推送空配置, 上报客户端埋点
                                     */
                                    try {
                                        val params = HashMap<String, String?>()
                                        params["req_md5"] = md5
                                        params["resp_md5"] = reply.md5
                                        params["is_native"] = "1"
                                        val event = HashMap<String, String?>()
                                        event["name"] = "pb_config_err_empty"
                                        event["openid"] = UserMgr.getInstance().openid
                                        event["desc"] = params.toString()
                                        ReportUtil.reportEvent("ei", event)
                                    } catch (e: Throwable) {
                                        TLog.e("PBConfigMgr", "reportEvent error e=$e")
                                    }
                                }
                            }

                            if (reply.kv?.isNotEmpty() == true) {
                                try {
                                    // The whole reply, md5 included, is stored as JSON so
                                    // readCache can rebuild it; the md5 is also stored on its own
                                    // for the next request's comparison.
                                    val json = Gson().toJson(reply)
                                    MMKVUtil.encodeString(
                                        cacheKey(), json
                                    )
                                    MMKVUtil.encodeString("pb_config_md5", reply.md5)
                                    BoolFlagStore.saveBool("proto_quic", reply.kv!!)
                                } catch (e: Throwable) {
                                    TLog.e("PBConfigMgr", "get pb config encode e:$e")
                                }
                            } else {
                                // 兜底，使用最新保存缓存
                                val cache = readCache()
                                // An empty or null kv takes the entries of the last persisted
                                // reply, and reply itself is changed so the in-memory fields and
                                // the callback see them.
                                if (cache != null) {
                                    reply.kv = cache.kv
                                }
                            }

                            // If neither the server nor the disk supplied entries, both fields
                            // hold an empty kv, so later getValue calls go to disk and non-forced
                            // fetches go back to the network.
                            remoteReply = reply
                            cachedReply = reply
                            callback.onResult(0, reply.kv ?: emptyMap())
                        } else {
                            // A failed request or a null reply answers -1 with the disk entries,
                            // or an empty map, and leaves the in-memory fields unchanged.
                            TLog.e("PBConfigMgr", "resp failed and use cache data")
                            callback.onResult(
                                -1,
                                readCache()?.kv ?: emptyMap()
                            )
                        }
                    }
                }
            })
    }

    /**
     * Keyed by environment, so each environment keeps its own cached config.
     */
    fun cacheKey(): String {
        return "pb_config_key_" + CoreNet.getInstance().getEnv()
    }

    /**
     * Re-applies native_universal_cnf on every call; updateSwitches ignores an empty or unchanged
     * value, so a missing key leaves the bits as they were.
     */
    fun isSwitchOn(switch: SwitchBit): Boolean {
        val switchesInJson: String = optString("native_universal_cnf", "")
        BitSetSwitch.UniversalBitSwitch.updateSwitches(switchesInJson)
        return BitSetSwitch.UniversalBitSwitch.isEnabled(switch)
    }

    /**
     * Only the exact strings "1" and "true" give true; any other present value, such as "TRUE" or
     * "0", gives false, and a missing key gives defaultValue.
     */
    fun optBool(key: String, defaultValue: Boolean): Boolean {
        return try {
            val value = getValue(key)
            if (value != null) {
                if (value == "1" || value == "true") {
                    true
                } else {
                    false
                }
            } else {
                defaultValue
            }
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "optBool key:$key e:$e ")
            defaultValue
        }
    }

    /**
     * A value that is not a plain integer, such as "1.5", makes toInt throw and yields
     * defaultValue.
     */
    fun optInt(key: String, defaultValue: Int): Int {
        return try {
            getValue(key)?.toInt() ?: defaultValue
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "optInt e:$e")
            defaultValue
        }
    }

    fun optDouble(key: String, defaultValue: Double): Double {
        return try {
            getValue(key)?.toDouble() ?: defaultValue
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "optInt e:$e")
            defaultValue
        }
    }

    /**
     * A value such as "12abc", or one outside the Long range, yields defaultValue.
     */
    fun optLong(key: String, defaultValue: Long): Long {
        return try {
            getValue(key)?.toLong() ?: defaultValue
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "optLong e:$e")
            defaultValue
        }
    }

    /**
     * The raw string is returned, so an empty stored value comes back empty rather than as
     * defaultValue.
     */
    fun optString(key: String, defaultValue: String): String {
        return try {
            getValue(key) ?: defaultValue
        } catch (e: Throwable) {
            TLog.e("PBConfigMgr", "optString e:$e")
            defaultValue
        }
    }
}
