/*
 * Starts the manifest Application under Robolectric with a server whose config reply carries the
 * large widget's mode switches. It checks that the mode follows them at the first start and again
 * after a second start with changed data. The data is a temp copy, so clientkv.json can be
 * rewritten between the two starts.
 */
package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.net.CoreNet
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.StubServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = MeemoApplication::class)
class MeemoApplicationTest {
    companion object {
        private val data = Files.createTempDirectory("stub").toFile()
        private lateinit var server: StubServer

        /**
         * Replaces the whole clientkv reply with code 0 and the given kv pairs.
         */
        private fun serveConfig(kv: String) =
            File(data, "config/clientkv.json").apply { parentFile!!.mkdirs() }.writeText("""{"code":0,"kv":{$kv}}""")

        @JvmStatic
        @BeforeClass
        fun startServer() {
            File("stubs/server/data").copyRecursively(data, overwrite = true)
            // With combine on and smart off, the first start must give CombineWidgetStrategy.
            serveConfig(""""combine_widget":"1","enable_smart_widget":"0"""")
            server = StubServer.start(0, data)
            CoreNet.getInstance().baseUrl = server.baseUrl()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun theStartFetchesConfigThatSetsTheLargeWidgetsModeAndChecksForPatches() {
        waitUntil { server.count("config/clientkv") == 1 && LargeWidgetModeStrategy.Companion.create() is CombineWidgetStrategy }
        // The Lua update check may wait for its interval or quiet hours; the patch check always asks.
        waitUntil { server.count("config/client_version_update") == 1 }

        // A switch changed in the server's data changes the mode on the next start.
        serveConfig(""""combine_widget":"1","enable_smart_widget":"1"""")
        // Calling onCreate again runs the start path a second time, which fetches config once
        // more.
        ctx.onCreate()
        // With both switches on, smart mode wins over combined.
        waitUntil { server.count("config/clientkv") == 2 && LargeWidgetModeStrategy.Companion.create() is SmartWidgetStrategy }
    }
}
