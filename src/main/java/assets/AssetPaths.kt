package assets

import android.content.Context
import com.alletia.common.log.TLog

object AssetPaths {
    /**
     * The text of an asset file; "" when it can't be read.
     */
    fun readAsset(context: Context, name: String): String {
        return try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            TLog.e("AssetPaths", "readAsset $name", e)
            ""
        }
    }
}
