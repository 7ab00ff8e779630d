/*
 * Package searcher that works like the asset loader but reads from the downloaded script
 * directory. LuaScriptManager places it ahead of the asset loader, so a string result here lets
 * require fall through to assets.
 */
package com.alletia.meemo.appwidget.dynamic

import com.alletia.common.log.TLog

import java.io.File
import java.io.FileInputStream

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

class SdcardChunkLoader(
    private val scriptDir: File,
    private var globals: Globals,
    private val binaryMode: Boolean
) : TwoArgFunction() {

    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        val name = modname.checkjstring()
        val ext = if (binaryMode) ".luac" else ".lua"

        var path = name.replace('.', '/') + ext
        if (path.startsWith("lua/")) {
            path = WidgetPatchConfig.LUA_PATH + "/" + path.removePrefix("lua/")
        }

        // scriptDir is the parent of the downloaded script folder, so the LUA_PATH prefix in path
        // lands inside it.
        val file = File(scriptDir, path)
        if (!file.exists()) {
            TLog.d("SdcardLoader", "file not found in downloaded dir: $path")
            return LuaValue.valueOf("\n\tno downloaded file: $path")
        }

        try {
            val input = FileInputStream(file)
            TLog.d("SdcardLoader", "load downloaded file: $path")
            // The "bt" mode lets the same loader accept compiled .luac bytes or source text.
            return input.use { globals.load(it, "@$path", "bt", globals) }
        } catch (e: Exception) {
            TLog.d("SdcardLoader", "failed to load downloaded file: $path, error: ${e.message}")
            return LuaValue.valueOf("\n\tfailed to load downloaded file: $path")
        }
    }
}
