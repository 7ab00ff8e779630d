/*
 * Returns the absolute path of the app's private files directory, or null when filesDir is null.
 */
package storage

import android.content.Context

object StorageUtils {
    fun getInternalPath(ctx: Context): String? = ctx.filesDir?.absolutePath
}
