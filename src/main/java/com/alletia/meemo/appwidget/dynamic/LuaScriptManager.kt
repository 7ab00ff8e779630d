/*
 * Owns the single Lua environment the widgets share. init decides whether downloaded scripts newer
 * than the bundled ones are used, exposes bridge objects to Lua, and installs searchers so that
 * require reads downloaded files before assets. loadChunk and loadModule resolve a script name to
 * a path under LUA_PATH and compile it into the same globals, and loadModule caches each module's
 * non-nil return value by that path. init must run before any loading, because it sets binaryMode
 * and the source flags. reloadScriptSource rebuilds the globals and clears the cache to switch
 * source.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context
import android.os.SystemClock

import com.alletia.common.log.TLog

import metrics.LuaLoadMetrics

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua
import org.luaj.vm2.lib.jse.JsePlatform

object LuaScriptManager {

    /**
     * Replaced by reloadScriptSource; the loaders created in init keep the instance that was
     * current at that time.
     */
    private var luaGlobals: Globals = JsePlatform.standardGlobals()
    /**
     * Keyed by the resolved script path, so "a", "a.lua" and "a.luac" share one entry.
     */
    private val moduleCache = ConcurrentHashMap<String, LuaValue>()
    private var binaryMode = false
    private var downloadedSource = false
    private var downloadDir: File? = null

    val globals: Globals get() = luaGlobals

    fun init(context: Context) {
        val startTime = SystemClock.elapsedRealtime()
        binaryMode = WidgetPatchConfig.binaryMode()
        // downloadDir is the parent of the script folder, because every resolved path already
        // starts with LUA_PATH.
        downloadedSource = isDownloadedNewer(context)
        downloadDir = if (downloadedSource) {
            LuaScriptDownloader.getLuaScriptDir(context).parentFile
        } else null

        TLog.i("LuaScriptManager", "Script source: ${if (downloadedSource) "downloaded(sdcard)" else "assets"}, path:${downloadDir?.path} binaryMode:$binaryMode")

        val bridge = CommonBridget(context)
        luaGlobals.set("bridge", CoerceJavaToLua.coerce(bridge))
        luaGlobals.set("context", CoerceJavaToLua.coerce(context))
        luaGlobals.set("packageName", context.packageName)

        val packageLib = luaGlobals.get("package")
        if (packageLib.isnil()) {
            throw IllegalStateException("Lua package library not loaded")
        }

        // Lua 5.2 names this list searchers and 5.1 names it loaders; whichever table exists is
        // patched in place.
        var searchers = packageLib.get("searchers")
        if (searchers.isnil()) {
            searchers = packageLib.get("loaders")
        }

        if (!searchers.isnil()) {
            // Slot 1 is left as is. The downloaded loader goes first, so a module found there
            // hides the asset copy, and a string reply lets require try the next slot.
            if (downloadedSource) {
                searchers.set(2, SdcardChunkLoader(downloadDir!!, luaGlobals, binaryMode))
                searchers.set(3, AssetsChunkLoader(context, luaGlobals, binaryMode))
            } else {
                searchers.set(2, AssetsChunkLoader(context, luaGlobals, binaryMode))
            }
        } else {
            // When no list exists at all, a new one holds only these loaders.
            val newSearchers: LuaTable = LuaValue.tableOf()
            if (downloadedSource) {
                newSearchers.set(1, SdcardChunkLoader(downloadDir!!, luaGlobals, binaryMode))
                newSearchers.set(2, AssetsChunkLoader(context, luaGlobals, binaryMode))
            } else {
                newSearchers.set(1, AssetsChunkLoader(context, luaGlobals, binaryMode))
            }
            packageLib.set("searchers", newSearchers)
        }

        TLog.d("LuaScriptManager", "Lua environment initialized")
        val elapsedMs = SystemClock.elapsedRealtime() - startTime
        LuaLoadMetrics.reportInitCost(elapsedMs, downloadedSource, binaryMode)
    }

    internal fun currentLoadSource(): String {
        return if (downloadedSource) "sdcard" else "assets"
    }

    internal fun resolveAssetPathForMetrics(assetName: String): String {
        return resolveScriptPath(assetName)
    }

    internal fun isModuleCached(assetName: String): Boolean {
        return moduleCache.containsKey(resolveScriptPath(assetName))
    }

    private fun resolveScriptPath(assetName: String): String {
        var scriptPath = assetName

        // Any given extension is dropped and replaced by the one for the current mode: with
        // binaryMode false, "w.luac" resolves to LUA_PATH + "/w.lua".
        if (scriptPath.endsWith(".luac")) {
            scriptPath = scriptPath.removeSuffix(".luac")
        } else if (scriptPath.endsWith(".lua")) {
            scriptPath = scriptPath.removeSuffix(".lua")
        }

        val ext = if (!binaryMode) ".lua" else ".luac"
        return "${WidgetPatchConfig.LUA_PATH}/$scriptPath$ext"
    }

    private fun isDownloadedNewer(context: Context): Boolean {
        val info = LuaScriptDownloader.getLocalVersion(context)
        // A version code of 0 means nothing has been downloaded.
        if (info.versionCode == 0) {
            TLog.d("LuaScriptManager", "No downloaded scripts found, using assets")
            return false
        }

        val assetsVersion = readAssetsVersion(context)
        // Only a strictly higher downloaded version wins; on a tie, such as 5 against 5, the
        // assets are used.
        val useDownloaded = info.versionCode > assetsVersion.versionCode
        TLog.i(
            "LuaScriptManager",
            "Version comparison: downloaded=${info.versionCode}, assets=${assetsVersion.versionCode}, useDownloaded=$useDownloaded"
        )
        return useDownloaded
    }

    private fun readAssetsVersion(context: Context): LuaScriptDownloader.LuaVersionInfo {
        return try {
            context.assets.open("lua/version.json").bufferedReader().use { reader ->
                LuaScriptDownloader.LuaVersionInfo.parse(reader.readText())
            }
        } catch (e: Exception) {
            TLog.w("LuaScriptManager", "Failed to read assets version: ${e.message}")
            // Any read or parse failure falls back to a default-constructed version info.
            LuaScriptDownloader.LuaVersionInfo()
        }
    }

    private fun loadAssetChunk(context: Context, scriptPath: String): LuaValue {
        return try {
            val chunk = context.assets.open(scriptPath).use { luaGlobals.load(it, "@$scriptPath", "bt", luaGlobals) }
            TLog.d("LuaScriptManager", "Loaded chunk from assets: $scriptPath")
            chunk
        } catch (e: Exception) {
            TLog.e("LuaScriptManager", "Error loading chunk from assets: $scriptPath, error: ${e.message}")
            // Returning NIL instead of throwing lets loadModule report the missing chunk and
            // return null.
            LuaValue.NIL
        }
    }

    fun loadChunk(context: Context, assetName: String): LuaValue {
        val scriptPath = resolveScriptPath(assetName)

        if (downloadedSource && downloadDir != null) {
            val downloadedFile = File(downloadDir, scriptPath)
            // Once the file exists, this branch always returns, compiled from disk or, if that
            // throws, from assets; only a missing file reaches the log below.
            if (downloadedFile.exists()) {
                return try {
                    val chunk = FileInputStream(downloadedFile).use { luaGlobals.load(it, "@$scriptPath", "bt", luaGlobals) }
                    TLog.d("LuaScriptManager", "Loaded chunk from downloaded: $scriptPath")
                    chunk
                } catch (e: Exception) {
                    TLog.w("LuaScriptManager", "Failed to load from downloaded: $scriptPath, fallback to assets: ${e.message}")
                    loadAssetChunk(context, scriptPath)
                }
            }
            TLog.d("LuaScriptManager", "Downloaded file not found: $scriptPath, fallback to assets")
        }

        return loadAssetChunk(context, scriptPath)
    }

    fun loadFromSdCard(
        context: Context,
        fileName: String
    ): LuaValue {
        return try {
            // 应用私有目录 files/lua/，文件须在该目录内
            val luaDir = File(context.filesDir, "lua")
            val luaFile = File(luaDir, fileName)
            // The canonical check rejects names that escape the directory, such as "../x.lua" or a
            // symlink that points outside it.
            if (!luaFile.exists() || !luaFile.canonicalPath.startsWith(luaDir.canonicalPath + File.separator)) return LuaValue.NIL
    
            // 加载并执行脚本
            val globals = JsePlatform.standardGlobals()
            val chunk = globals.loadfile(luaFile.absolutePath)
            chunk.call()
            
        } catch (e: Exception) {
            TLog.e("LuaError", "Script execution failed: ${e.message}")
            LuaValue.NIL
        }
    }

    fun loadModule(context: Context, assetName: String): LuaValue? {
        val scriptPath = resolveScriptPath(assetName)

        val cached = moduleCache[scriptPath]
        // A cache hit skips compiling and running, so a module's top-level code runs once per
        // cache lifetime.
        if (cached != null) return cached

        val chunk = loadChunk(context, assetName)
        if (!chunk.isnil()) {
            val result = chunk.call()
            // Nil results are not cached, so such a module is loaded and run again on every call.
            if (result != null && !result.isnil()) {
                moduleCache[scriptPath] = result
                TLog.d("LuaScriptManager", "Module cached: $scriptPath")
                return result
            } else {
                TLog.w("LuaScriptManager", "loadModule: module is nil for $scriptPath")
                return null
            }
        }
        TLog.w("LuaScriptManager", "loadModule: chunk is null for $scriptPath")
        return null
    }

    fun clearModuleCache() {
        val size = moduleCache.size
        moduleCache.clear()
        TLog.d("LuaScriptManager", "Module cache cleared, removed $size entries")
    }

    fun reloadScriptSource(context: Context) {
        // Fresh globals: required modules (package.loaded) and the searchers then follow the new source.
        luaGlobals = JsePlatform.standardGlobals()
        // init must follow the replacement so that bridge, context and searchers are installed
        // into the new globals; clearing the cache afterwards drops modules built in the old ones.
        init(context)
        clearModuleCache()
        TLog.i("LuaScriptManager", "Script source reloaded: ${if (downloadedSource) "downloaded(sdcard)" else "assets"}, path:${downloadDir?.path}")
    }
}
