package flags

interface ConfigCallback {
    fun onResult(code: Int, kv: Map<String, String>)
}
