package flags

/** Answer of PBConfigMgr.fetchConfig: code 0 with the config, or -1 with the stored copy. */
interface ConfigCallback {
    fun onResult(code: Int, kv: Map<String, String>)
}
