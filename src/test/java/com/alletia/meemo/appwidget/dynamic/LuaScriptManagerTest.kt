/*
 * Checks LuaScriptManager under Robolectric. With downloaded scripts cleared and the script source
 * reloaded, the widget module loads from assets and a second load returns the same table. The
 * module pulls in lua.util through require and reaches Android through its Java bridge, writing a
 * color into a Bundle and a flag into MMKV. A last check shows that loadFromSdCard reads only the
 * lua folder under filesDir.
 */
package com.alletia.meemo.appwidget.dynamic

import android.graphics.Color
import android.os.Bundle
import com.alletia.meemo.utils.MMKVUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LuaScriptManagerTest {

    @Test
    fun loadsAnAssetsModuleThroughRequireAndCachesItWhileTheBridgeReachesJava() {
        val context = RuntimeEnvironment.getApplication()
        // Downloaded scripts are cleared before the source is reloaded, so the assertion on the
        // source field below expects the assets copy.
        LuaScriptDownloader.clearLocalScripts(context)
        LuaScriptManager.reloadScriptSource(context)

        val widget = LuaScriptManager.loadModule(context, "widget")!!
        assertEquals("assets", widget.get("source").tojstring())
        // assertSame rather than assertEquals: the second load must hand back the cached table,
        // not a fresh run of the script.
        assertSame(widget, LuaScriptManager.loadModule(context, "widget"))
        // require("lua.util") goes through the assets searcher; util reads lua/version.json with bridge:readAsset.
        assertEquals(1, widget.get("assetsVersion").call().toint())
        assertTrue(LuaScriptManager.globals.get("package").get("loaded").get("lua.util").istable())

        val bundle = Bundle()
        // The Bundle is passed as a coerced Java object, and the string "#FF0000" has to arrive as
        // the int Color.RED.
        widget.get("putColor").call(CoerceJavaToLua.coerce(bundle), LuaValue.valueOf("color"), LuaValue.valueOf("#FF0000"))
        assertEquals(Color.RED, bundle.getInt("color"))
        widget.get("markShown").call(LuaValue.valueOf("large"))
        assertEquals("large", MMKVUtil.decodeString("lua_widget_shown", ""))

        // loadFromSdCard runs scripts from the app's private files only, not from shared storage.
        File(context.getExternalFilesDir("lua"), "card.lua").writeText("return 5")
        // The same file under getExternalFilesDir gives nil, while the copy written under
        // filesDir/lua below gives 5.
        assertTrue(LuaScriptManager.loadFromSdCard(context, "card.lua").isnil())
        File(context.filesDir, "lua").mkdirs()
        File(context.filesDir, "lua/card.lua").writeText("return 5")
        assertEquals(5, LuaScriptManager.loadFromSdCard(context, "card.lua").toint())
    }
}
