/*
 * Tests the Lua script package download. LuaScriptDownloader must refuse a package whose md5 is
 * wrong or missing, install the right one under the app's files, ignore a zip entry that leaves
 * its folder, and report Unchanged for a repeat. LuaScriptManager then loads the downloaded widget
 * module and falls back to the assets for modules the package lacks. The second test steps
 * checkAndUpdate through the disable switch, a recent check and a quiet local hour before letting
 * it download, then checks the hot reload. Each test starts from cleared local scripts and module
 * cache, with the server reading a copy of the project's data that the test may edit.
 */
package com.alletia.meemo.appwidget.dynamic

import com.alletia.meemo.appwidget.count
import com.alletia.meemo.appwidget.install
import com.alletia.meemo.appwidget.login
import com.alletia.meemo.appwidget.waitUntil
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.dynamic.LuaScriptDownloader.DownloadResult
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class LuaScriptDownloaderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private var server: StubServer? = null
    /**
     * Saved so tearDown can restore the zone that setLocalHour changes.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        server?.stop()
        TimeZone.setDefault(zone)
    }

    private fun startServer(): File {
        LuaScriptDownloader.clearLocalScripts(context)
        LuaScriptManager.clearModuleCache()
        val data = tmp.newFolder("data")
        // Copying the data keeps edits to the reply and package out of the project's files.
        File("stubs/server/data").copyRecursively(data)
        server = StubServer.start(0, data)
        CoreNet.getInstance().baseUrl = server!!.baseUrl()
        return data
    }

    /** Moves the default time zone so that the local hour is now [hour]. */
    private fun setLocalHour(hour: Int) {
        // Picks the whole-hour offset from UTC that makes the local hour equal hour; for hour 3 at
        // 20:00 UTC the offset is (3 - 20 + 24) % 24 = 7.
        var offset = (hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 24) % 24
        // Offsets above 14 are taken as negative so they stay in range: for hour 3 at 05:00 UTC,
        // 22 becomes -2.
        if (offset > 14) offset -= 24
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
    }

    @Test
    fun downloadsAndChecksThePackageWhichThenWinsOverTheAssets() = runBlocking {
        val data = startServer()
        val reply = File(data, "config/widget_version_update.json")
        val realReply = reply.readText()

        // A wrong md5, or none at all: nothing is installed.
        for (md5 in listOf("0123456789abcdef0123456789abcdef", "")) {
            // Each pass rewrites the reply with the test md5 in place of its placeholder.
            reply.writeText(realReply.replace("{{md5:files/widget_lua.zip}}", md5))
            val refused = LuaScriptDownloader.downloadAndExtract(context)
            assertTrue(refused is DownloadResult.Error && refused.message.contains("md5"))
            assertEquals(0, LuaScriptDownloader.getLocalVersion(context).versionCode)
        }

        // The package as served, plus an entry that tries to leave the unzip folder.
        reply.writeText(realReply)
        // Rebuilds the served zip from files/widget_lua, so the extra entry travels with the real
        // scripts.
        ZipOutputStream(File(data, "files/widget_lua.zip").outputStream()).use { zip ->
            File(data, "files/widget_lua").listFiles()!!.forEach {
                zip.putNextEntry(ZipEntry(it.name))
                zip.write(it.readBytes())
            }
            zip.putNextEntry(ZipEntry("../escape.lua"))
            zip.write("return 1".toByteArray())
        }
        val result = LuaScriptDownloader.downloadAndExtract(context) as DownloadResult.Success
        assertEquals(2, result.version.versionCode)
        assertEquals(32, result.version.md5.length)
        // The escaping entry must not have been written into the cache folder.
        assertFalse(File(context.cacheDir, "escape.lua").exists())
        val luaDir = LuaScriptDownloader.getLuaScriptDir(context)
        assertTrue(File(luaDir, "widget.lua").isFile)
        // Installed in the app's private files, out of other apps' reach.
        assertTrue(luaDir.startsWith(context.filesDir))
        // version.json in the installed folder holds the same version the download returned.
        assertEquals(result.version, LuaScriptDownloader.LuaVersionInfo.parse(File(luaDir, "version.json").readText()))
        // A second download with the same reply installs nothing.
        assertEquals(DownloadResult.Unchanged, LuaScriptDownloader.downloadAndExtract(context))

        LuaScriptManager.init(context)
        val widget = LuaScriptManager.loadModule(context, "widget")!!
        assertEquals("downloaded", widget.get("source").tojstring())
        // lua.util is not in the package: require falls back to the assets.
        assertEquals(1, widget.get("assetsVersion").call().toint())
    }

    @Test
    fun checkAndUpdateKeepsToItsIntervalQuietHoursAndSwitchThenHotReloads() {
        // This package brings its own lua.util.
        File(startServer(), "files/widget_lua/util.lua").writeText("return { versionCode = function() return 2 end }")
        login()
        install(CommercialWidget::class.java)
        LuaScriptManager.init(context)
        assertEquals("assets", LuaScriptManager.loadModule(context, "widget")!!.get("source").tojstring())
        val hour = 60 * 60 * 1000L
        // A check that goes ahead stamps its time before it starts the download.
        fun skipped(lastCheck: Long): Boolean {
            // Stamps a given last-check time first, so a check that goes ahead shows up as a
            // changed stamp.
            MMKVUtil.encodeLong("lua_script_last_check_time", lastCheck)
            LuaScriptDownloader.checkAndUpdate(context)
            return MMKVUtil.decodeLong("lua_script_last_check_time", 0L) == lastCheck
        }

        setLocalHour(12)
        seedPbConfig(mapOf("disable_lua_update" to "1", "lua_hot_reload" to "1", "enable_battle_lua" to "1"))
        // Skipped while disable_lua_update is 1.
        assertTrue(skipped(0L))
        seedPbConfig(mapOf("lua_hot_reload" to "1", "enable_battle_lua" to "1"))
        // Skipped one hour after the last check.
        assertTrue(skipped(System.currentTimeMillis() - hour))
        setLocalHour(3)
        // Skipped at local 3:00, even with no earlier check.
        assertTrue(skipped(0L))
        // None of the skipped checks reached the update config.
        assertTrue(server!!.requests().none { it.path == "config/widget_version_update" })

        setLocalHour(12)
        // At noon and seven hours after the last check, the check goes ahead.
        assertFalse(skipped(System.currentTimeMillis() - 7 * hour))
        // Hot reload: the installed widget is refreshed, and the next load takes the downloaded script.
        waitUntil { server!!.count("widget/pcinfo") == 1 }
        val widget = LuaScriptManager.loadModule(context, "widget")!!
        assertEquals("downloaded", widget.get("source").tojstring())
        // Its require("lua.util") takes the package's util, not the one loaded from the assets before.
        assertEquals(2, widget.get("assetsVersion").call().toint())
    }
}
