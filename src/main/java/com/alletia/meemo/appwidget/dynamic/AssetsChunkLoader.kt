/*
 * Package searcher that maps a Lua require name to a bundled asset script and compiles it into the
 * shared globals; a missing or unreadable asset yields a message string, which require treats as
 * not found.
 */
package com.alletia.meemo.appwidget.dynamic

import android.content.Context

import com.alletia.common.log.TLog

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

class AssetsChunkLoader(
    private val context: Context,
    private var globals: Globals,
    private val binaryMode: Boolean
) : TwoArgFunction() {

    override fun call(modname: LuaValue, env: LuaValue): LuaValue {
        val name = modname.checkjstring()
        val ext = if (binaryMode) ".luac" else ".lua"

        // For example, "lua.a.b" becomes LUA_PATH + "/a/b.lua" in source mode.
        var path = name.replace('.', '/') + ext
        if (path.startsWith("lua/")) {
            path = WidgetPatchConfig.LUA_PATH + "/" + path.removePrefix("lua/")
        }

        try {
            val input = context.assets.open(path)
            TLog.d("AssetsLoader", "load asset file: $path  globals: $globals")
            return input.use { globals.load(it, "@$path", "bt", globals) }
        } catch (e: Exception) {
            TLog.d("AssetsLoader", "no asset file: $path")
            return LuaValue.valueOf("\n\tno asset file: $path")
        }
    }
}
