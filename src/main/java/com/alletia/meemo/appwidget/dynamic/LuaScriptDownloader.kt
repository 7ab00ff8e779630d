/*
 * Keeps a local directory of Lua widget scripts in step with a zip package that the server
 * publishes. checkAndUpdate throttles and gates the check, then launches downloadAndExtract on an
 * IO coroutine. downloadAndExtract asks the server for update info, downloads the zip into the
 * cache directory, verifies its MD5, unpacks it into a temporary directory and copies the result
 * into the scripts directory under files storage. The installed version, together with the
 * server's MD5, is written to version.json and mirrored in cachedVersion, which getLocalVersion
 * reads first and clearLocalScripts resets. After a successful install, hotReload may reload
 * script sources and refresh widgets, depending on remote config flags.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.annotation.Keep

import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.net.Result

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Calendar
import java.util.zip.ZipInputStream

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

object LuaScriptDownloader {

    private const val TAG = "LuaScriptDownloader"
    private const val LUA_DIR = "lua"
    private const val TEMP_DIR = "lua_temp"
    private const val VERSION_FILE = "version.json"

    /**
     * In-memory copy of the installed version. Once it is set, getLocalVersion never reads the
     * file again, so any code that rewrites or removes the scripts directory has to update this
     * field or set it to null.
     */
    private var cachedVersion: LuaVersionInfo? = null

    fun checkAndUpdate(context: Context) {
        try {
            val now = System.currentTimeMillis()
            val lastCheck = MMKVUtil.decodeLong("lua_script_last_check_time", 0L)
            val checkIntervalMs = WidgetConfigMgr.optLong("lua_check_interval_ms", 6 * 60 * 60 * 1000L)
            // With the default interval of 6 h (21,600,000 ms), a check run 5 h after the last one
            // is skipped. On first run lastCheck is 0, so the check proceeds.
            if (now - lastCheck < checkIntervalMs) {
                TLog.d(TAG, "Lua script check skipped: interval not reached")
                return
            }
            if (WidgetConfigMgr.optBool("disable_lua_update", false)) {
                return
            }

            val calendar = Calendar.getInstance()
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            // No update checks between midnight and 7 am
            if (hour >= 0 && hour < 7) {
                TLog.d(TAG, "Lua script check skipped: quiet hours (0-7)")
                return
            }
            
            // The timestamp is stored before the download starts, so a failed download still waits
            // a full interval before the next attempt. Runs skipped by the disable flag or by
            // quiet hours store nothing.
            MMKVUtil.encodeLong("lua_script_last_check_time", now)
            // The caller returns at once. The outcome is only logged, and any throwable inside the
            // coroutine is caught there.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = downloadAndExtract(context)
                    TLog.i(TAG, "Lua script update result: $result")
                    if (result is DownloadResult.Success) {
                        hotReload(context)
                    }
                } catch (e: Throwable) {
                    TLog.e(TAG, "Lua script update error: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "Lua script check error: ${e.message}")
        }
    }

    /**
     * Returns Success only when new files were installed. It returns Unchanged when the server
     * declines or the versions match, and Error on a failed fetch, an MD5 mismatch, a missing
     * version.json or an exception. The finally block removes the zip and the temp directory on
     * every path.
     */
    suspend fun downloadAndExtract(context: Context): DownloadResult = withContext(Dispatchers.IO) {
        val zipFile = File(context.cacheDir, "lua_scripts.zip")
        val tempDir = getTempDir(context)
        try {
            val currentVersion = getLocalVersion(context)
            val updateInfo = fetchWidgetUpdateInfo(currentVersion) ?: return@withContext DownloadResult.Error("Failed to fetch update info from server")
            
            // The rollback check runs first, so a reply with both rollback and update set still
            // returns Unchanged. Nothing installed is removed here.
            if (updateInfo.shouldRollbackFlag || updateInfo.fileUrl.isEmpty()) {
                TLog.i(TAG, "No update needed (rollback or empty url)")
                return@withContext DownloadResult.Unchanged
            }
            if (!updateInfo.shouldUpdateFlag) {
                TLog.i(TAG, "No update flag set by server")
                return@withContext DownloadResult.Unchanged
            }
            // currentVersion.md5 is the server MD5 saved by the previous install, so an unchanged
            // package is skipped before any download.
            if (updateInfo.md5.isNotEmpty() && updateInfo.md5 == currentVersion.md5) {
                TLog.i(TAG, "Lua script already up-to-date (md5 match: ${updateInfo.md5}), skip download")
                return@withContext DownloadResult.Unchanged
            }
            
            Log.i(TAG, "Downloading lua scripts from: ${updateInfo.fileUrl}")
            downloadFile(updateInfo.fileUrl, zipFile)
            // A package is installed only when it matches the md5 the server sent; none sent matches nothing.
            val actualMd5 = fileMd5(zipFile)
            if (!updateInfo.md5.equals(actualMd5, ignoreCase = true)) {
                TLog.e(TAG, "Lua script package md5 mismatch, expected=${updateInfo.md5}, actual=$actualMd5")
                return@withContext DownloadResult.Error("md5 mismatch for downloaded package")
            }
            
            // Clears leftovers so that only entries from this zip are copied into the scripts
            // directory.
            tempDir.deleteRecursively()
            unzipSafely(zipFile, tempDir)
            zipFile.delete()
            
            val remoteVersion = readVersionFile(tempDir)
            if (remoteVersion == null) {
                tempDir.deleteRecursively()
                return@withContext DownloadResult.Error("version.json not found in zip package")
            }
            // This read normally returns cachedVersion, which was set by the earlier
            // getLocalVersion call, so it equals currentVersion.
            val localVersion = getLocalVersion(context)
            // The version comparison only applies when compare_lua_version is true, and it
            // defaults to false. Example: with local 5 and remote 5, the flag gives Unchanged;
            // without the flag, the package is installed anyway.
            if (remoteVersion.versionCode <= localVersion.versionCode && WidgetConfigMgr.optBool("compare_lua_version", false)) {
                TLog.i(TAG, "No update needed, local=${localVersion.versionCode}, remote=${remoteVersion.versionCode}")
                tempDir.deleteRecursively()
                return@withContext DownloadResult.Unchanged
            }
            
            val luaDir = getLuaScriptDir(context)
            // The old scripts are removed before copying, so afterwards the directory holds only
            // files from the package.
            luaDir.deleteRecursively()
            luaDir.mkdirs()
            tempDir.listFiles()?.forEach { file ->
                val targetFile = File(luaDir, file.name)
                file.copyRecursively(targetFile, overwrite = true)
            }
            
            val finalVersion = remoteVersion.copy(md5 = updateInfo.md5)
            cachedVersion = finalVersion
            getVersionFile(luaDir).writeText(LuaVersionInfo.toJson(finalVersion))
            TLog.i(TAG, "Lua scripts updated successfully, version: ${finalVersion.versionCode}, md5: ${finalVersion.md5}")
            DownloadResult.Success(finalVersion)
        } catch (e: Exception) {
            TLog.e(TAG, "Download and extract failed: ${e.message}")
            DownloadResult.Error("Download and extract failed: ${e.message}", e)
        } finally {
            zipFile.delete()
            tempDir.deleteRecursively()
        }
    }

    /**
     * A missing version.json, or one that cannot be read, yields versionCode 0 and an empty md5,
     * and that default is cached too.
     */
    fun getLocalVersion(context: Context): LuaVersionInfo {
        cachedVersion?.let { return it }
        val versionFile = getVersionFile(getLuaScriptDir(context))
        if (!versionFile.exists()) {
            val initial = LuaVersionInfo()
            cachedVersion = initial
            return initial
        }
        return try {
            LuaVersionInfo.parse(versionFile.readText()).also { cachedVersion = it }
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to read local version: ${e.message}")
            val initial = LuaVersionInfo()
            cachedVersion = initial
            initial
        }
    }

    data class LuaVersionInfo(
        val versionCode: Int = 0,
        val md5: String = ""
    ) {
        companion object {
            /**
             * Malformed JSON gives default values instead of throwing, so the callers' catch
             * blocks only cover failures while reading the file.
             */
            fun parse(json: String): LuaVersionInfo {
                return try {
                    val obj = JSONObject(json)
                    LuaVersionInfo(
                        versionCode = obj.optInt("versionCode", 0),
                        md5 = obj.optString("md5", "")
                    )
                } catch (e: Exception) {
                    LuaVersionInfo()
                }
            }

            fun toJson(info: LuaVersionInfo): String {
                val obj = JSONObject()
                obj.put("versionCode", info.versionCode)
                obj.put("md5", info.md5)
                return obj.toString()
            }
        }
    }

    /**
     * Reply of config/widget_version_update.
     */
    @Keep
    data class WidgetUpdateInfo(
        var shouldUpdateFlag: Boolean = false,
        var shouldRollbackFlag: Boolean = false,
        var fileUrl: String = "",
        var md5: String = "",
        var fileSize: Long = 0
    ) : Result()

    /**
     * Result of one update attempt. Only Success leads checkAndUpdate to call hotReload.
     */
    @Keep
    sealed class DownloadResult {
        data class Success(val version: LuaVersionInfo) : DownloadResult()
        object Unchanged : DownloadResult()
        data class Error(val message: String, val exception: Exception? = null) : DownloadResult()
    }

    /**
     * Turns the network callback into a suspend call. It resumes with the data only when code is
     * 0, and with null on any other code or if the request throws. The isActive checks prevent
     * resuming after cancellation or resuming twice.
     */
    private suspend fun fetchWidgetUpdateInfo(localVersion: LuaVersionInfo): WidgetUpdateInfo? = suspendCancellableCoroutine { cont ->
        try {
            // Only the installed versionCode is sent to the server.
            val body = mapOf("versionCode" to localVersion.versionCode)
            CoreNet.getInstance().request("config/widget_version_update", body, object : INetCallback<WidgetUpdateInfo> {
                override fun onResult(code: Int, msg: String, data: WidgetUpdateInfo?) {
                    TLog.d(TAG, "WIDGET_UPDATE response: code=$code, msg=$msg, data=$data")
                    if (cont.isActive) {
                        cont.resume(if (code == 0) data else null)
                    }
                }
            })
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "fetchWidgetUpdateInfo error: ${e.message}")
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * Streams the whole response body into targetFile, overwriting it. Connecting and each read
     * time out after 30 seconds.
     */
    private fun downloadFile(url: String, targetFile: File) {
        val connection = URL(url).openConnection()
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.getInputStream().use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Reads the file in 8 KB chunks, so large packages are never held in memory.
     */
    private fun fileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzipSafely(zipFile: File, targetDir: File) {
        if (!targetDir.exists()) targetDir.mkdirs()
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(targetDir, entry.name)
                // Path traversal protection
                if (!outFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                    TLog.w(TAG, "Skipped suspicious path: ${entry.name}")
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Archives can list a file without a prior directory entry, so parent
                    // directories are created on demand.
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        zis.copyTo(fos)
                    }
                }
                entry = zis.nextEntry
            }
        }
    }

    private fun getTempDir(context: Context): File {
        return File(context.cacheDir, TEMP_DIR)
    }

    /**
     * Returns null only when the file is missing or cannot be read. Because parse falls back to
     * defaults, malformed content yields version 0 rather than null.
     */
    private fun readVersionFile(dir: File): LuaVersionInfo? {
        val versionFile = getVersionFile(dir)
        if (!versionFile.exists()) {
            TLog.w(TAG, "version.json not found in: ${dir.absolutePath}")
            return null
        }
        return try {
            LuaVersionInfo.parse(versionFile.readText())
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to parse version.json: ${e.message}")
            null
        }
    }

    /**
     * Runs only when lua_hot_reload is true and at least one of the listed WidgetPatchConfig
     * toggles is on.
     */
    private fun hotReload(context: Context) {
        val hotReloadEnabled = WidgetConfigMgr.optBool("lua_hot_reload", false)
        if (!hotReloadEnabled) {
            TLog.d(TAG, "Lua hot reload disabled, skip")
            return
        }
        if (WidgetPatchConfig.enableBaseListLua() ||
            WidgetPatchConfig.enableBaseAppWidgetLua() ||
            WidgetPatchConfig.enableLargeFriendLua() ||
            WidgetPatchConfig.enableBattleLua() ||
            WidgetPatchConfig.enableBattleListLua() ||
            WidgetPatchConfig.enableUserActionLua()) {
            TLog.i(TAG, "Lua hot reload: invalidating cache and refreshing widgets")
            // Script sources are reloaded before the refresh is requested, so the refreshed
            // widgets use the new scripts.
            LuaScriptManager.reloadScriptSource(context)
            WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(
                context,
                "lua_hot_reload",
                Bundle()
            )
        } else {
            TLog.d(TAG, "No Lua feature enabled, skip hot reload")
        }
    }

    /**
     * Clearing cachedVersion makes the next getLocalVersion return version 0 with an empty md5, so
     * the next update check cannot skip a package because of an MD5 match.
     */
    fun clearLocalScripts(context: Context) {
        try {
            getLuaScriptDir(context).deleteRecursively()
            cachedVersion = null
            TLog.i(TAG, "Local scripts cleared")
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to clear local scripts: ${e.message}")
        }
    }

    /**
     * Creates the directory whenever it is missing, so callers, including getLocalVersion after
     * clearLocalScripts, always get an existing directory.
     */
    fun getLuaScriptDir(context: Context): File {
        val dir = File(File(context.filesDir, "widget_lua"), LUA_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getVersionFile(luaDir: File): File = File(luaDir, VERSION_FILE)
}
