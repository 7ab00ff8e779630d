/*
 * Keeps boolean flags as empty marker files in a file_cnf folder under the app's external files
 * directory, so a flag is on when its file exists. saveFileFlags reads a comma-separated key list
 * from a map and hands each key to setFileFlag, which creates or deletes the file, while isFlagSet
 * checks for it. Both paths check the key and resolve the folder first.
 */
package flags

import android.content.Context
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.AppInfoUtils
import java.io.File
import java.io.IOException

object FileFlagStore {

    private const val TAG = "CrossProcessFlag"
    
    /**
     * 获取或创建配置目录
     */
    private fun getFlagDir(context: Context): File? {
        val dir = File(context.getExternalFilesDir(null), "file_cnf")
        
        // 确保目录存在
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Failed to create config directory: ${dir.absolutePath}")
            return null
        }
        
        return dir
    }
    
    /**
     * 验证key是否合法 - 防止路径遍历攻击
     */
    private fun isValidKey(key: String): Boolean {
        if (key.isEmpty()) return false
        
        // 防止路径遍历攻击
        if (key.contains("/") || key.contains("\\") || key.contains("..")) {
            Log.e(TAG, "Invalid key: $key (contains illegal characters)")
            return false
        }
        
        return true
    }

    

    /**
     * 读取布尔配置 (无缓存) - 以标志文件是否存在为准
     */
    fun isFlagSet(context: Context, key: String, default: Boolean = false): Boolean {
        // 验证key
        if (!isValidKey(key)) return default
        
        // The default is returned only when the key is refused or the folder cannot be made; an
        // absent file returns false.
        val flagDir = getFlagDir(context) ?: return default
        
        return  try {
        File(flagDir, key).exists()
        }
        catch (e: Exception) {
            Log.e(TAG, "Exception checking flag: ${key}, returning default: $default", e)
            default
        }
    }

    fun saveFileFlags(context: Context, data: Map<String, Any>) {
      try{
          (data["file_flag_keys"] as String?)?.split(",")?.forEach {
              // Each listed key's value comes from the same map, so file_flag_keys "a,b" sets flag
              // a from data["a"] and flag b from data["b"].
              setFileFlag(context, it,  AppInfoUtils.parseBoolean(data[it]))
          }
      }
      catch (e: Throwable){
          e.printStackTrace()
          TLog.e(TAG, "saveFileFlag e:$e")
      }
    }
    
    /**
     * Set file-based feature flag
     */
    fun setFileFlag(context: Context, fileKey: String, enabled: Boolean) : Boolean{
        if (!isValidKey(fileKey)) {
            TLog.e(TAG, "Invalid key: $fileKey")
            return false
        }
        val flagDir = getFlagDir(context) ?: return false
        val flagFile = File(flagDir, fileKey)
      
        try {
            if (enabled) {
                // Create flag file
                if (!flagFile.createNewFile() && !flagFile.exists()) {
                    Log.e(TAG, "Failed to create flag file: $fileKey")
                    return false
                }
            } else {
                // Delete flag file
                if (flagFile.exists() && !flagFile.delete()) {
                    Log.e(TAG, "Failed to delete flag file: $fileKey")
                    return false
                }
            }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "IO exception setting flag: $fileKey", e)
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception setting flag: $fileKey", e)
        }
        return false
    }
}
