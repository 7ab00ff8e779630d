/*
 * Reads and stores boolean flags by key through MMKVUtil.
 */
package flags

import com.alletia.meemo.utils.MMKVUtil

object BoolFlagStore {
    /**
     * 读取布尔配置
     */
    fun getBool(key: String, default: Boolean):Boolean{
        return MMKVUtil.decodeBool(key, default)
    }

    fun saveBool(key: String, data: Map<String, Any>) {
        if(!data.containsKey(key)) return
        // Only the strings "1" and "true" store true, and any other value stores false.
        MMKVUtil.encodeBool(key, data[key]=="1" || data[key] == "true")
    }
}
