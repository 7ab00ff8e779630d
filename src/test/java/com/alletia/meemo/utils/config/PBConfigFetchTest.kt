/*
 * Exercises PBConfigMgr.fetchConfig end to end against a StubServer whose config/clientkv reply
 * the test rewrites between calls. Each fetch blocks on a latch until the callback delivers a code
 * and a key-value map. The in-memory replies are cleared through reflection so a case can start
 * cold or mimic a restart. The single test walks through a first success, the memory and disk
 * caches, an empty push, and a stopped server.
 */
package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.CoreNetTest
import flags.ConfigCallback
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class PBConfigFetchTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StubServer
    private lateinit var kvFile: File
    private val full = mapOf("enable_smart_widget" to "1", "widget_avif" to "0")

    @Before fun setUp() {
        val data = tmp.newFolder("data")
        // The server is started on this folder, and rewriting this file changes the
        // config/clientkv reply seen by the fetches below.
        kvFile = File(data, "config/clientkv.json").apply { parentFile!!.mkdirs() }
        kvFile.writeText("""{"code":0,"msg":"ok","kv":{"enable_smart_widget":"1","widget_avif":"0"}}""")
        server = StubServer.start(0, data)
        CoreNet.getInstance().baseUrl = server.baseUrl()
        forgetInMemory()
    }

    @After fun tearDown() {
        server.stop()
        forgetInMemory()
    }

    /**
     * Nulls the singleton's private cachedReply and remoteReply fields, so the next fetch cannot
     * answer from memory.
     */
    private fun forgetInMemory() = listOf("cachedReply", "remoteReply").forEach {
        PBConfigMgr::class.java.getDeclaredField(it).apply { isAccessible = true }.set(PBConfigMgr.getInstance(), null)
    }

    /**
     * force and disk become fetchConfig's last two arguments. The latch turns the asynchronous
     * callback into a return value, with a 10 s limit.
     */
    private fun fetch(force: Boolean, disk: Boolean): Pair<Int, Map<String, String>> {
        val latch = CountDownLatch(1)
        var out: Pair<Int, Map<String, String>>? = null
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, kv: Map<String, String>) {
                out = code to kv
                latch.countDown()
            }
        }, force, disk)
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return out!!
    }

    @Test
    fun fetchConfigDeliversCachesKeepsLastGoodCopyAndFallsBackOnFailure() {
        // A success without a config while nothing is stored yet: an empty config.
        val served = kvFile.readText()
        kvFile.writeText("""{"code":0,"msg":"ok"}""")
        assertEquals(0 to emptyMap<String, String>(), fetch(force = true, disk = false))
        kvFile.writeText(served)

        assertEquals(0 to full, fetch(force = true, disk = false))
        // A good reply is also written to MMKV under cacheKey, which the disk read further down
        // depends on.
        assertTrue(MMKVUtil.decodeString(PBConfigMgr.getInstance().cacheKey()).contains("enable_smart_widget"))

        // From memory, then (after a restart) from disk: no request either time.
        val sent = server.requests().size
        assertEquals(0 to full, fetch(force = false, disk = false))
        forgetInMemory()
        assertEquals(0 to full, fetch(force = false, disk = true))
        // The request count is unchanged, which shows both fetches were answered locally.
        assertEquals(sent, server.requests().size)

        // An empty push keeps the stored config and is reported.
        kvFile.writeText("""{"code":0,"kv":{}}""")
        assertEquals(0 to full, fetch(force = true, disk = false))
        assertEquals("1", PBConfigMgr.getInstance().optString("enable_smart_widget", ""))
        CoreNetTest.awaitBody(server, "report/event", "pb_config_err_empty")

        server.stop()
        // With the server stopped, the code is -1, but the last good config still comes back.
        assertEquals(-1 to full, fetch(force = true, disk = false))
    }

}
