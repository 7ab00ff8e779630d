package com.alletia.meemo.appwidget

import android.net.ConnectivityManager
import android.os.Bundle
import com.alletia.meemo.appwidget.commercial.CommercialReqService
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GameDataReqServiceTest {
    private val server = startServer(mapOf("widget/pcinfo.json" to """{"code":0,"infos":[{"mode":0},{"mode":1},{"mode":0}]}"""))

    @After
    fun tearDown() = server.stop()

    private fun refresh(id: Int, from: String) = offMain { CommercialReqService().refreshDataSync(ctx, id, from, Bundle()) }
    private fun lastReply() = updates(CommercialWidget::class.java).last().getStringExtra("reply_data")
    private fun lastBody() = server.requests().last { it.path == "widget/pcinfo" }.body
    private fun cache() = CommercialReqService.internalGetRspCache()

    @Test
    fun refreshDataSyncFetchesCachesAndUpdatesTheWidget() {
        login()
        seedPbConfig(mapOf("TYPE_COMMERCIAL_req_interval_ms" to "600000"))
        val id = install(CommercialWidget::class.java)
        refresh(id, "manual")
        // No cached body yet: empty md5; the reply is cached and sent to the provider.
        assertTrue(lastBody().contains("\"md5\":\"\""))
        assertTrue(lastReply()!!.contains("\"infos\""))
        assertTrue(cache().contains("\"infos\""))

        // With a cached body its md5 goes along; "unchanged" answers the cache.
        val md5 = MMKVUtil.decodeString("key_rsp_md5_TYPE_COMMERCIAL_42")
        refresh(id, "manual")
        assertTrue(md5.isNotEmpty() && lastBody().contains("\"md5\":\"$md5\""))
        assertEquals(cache(), lastReply())

        // The cache answers a system update while fresh and an alarm inside the interval.
        refresh(id, "update_widget_data")
        assertEquals(cache(), lastReply())
        refresh(id, "alarm")
        assertEquals(cache(), lastReply())
        assertEquals(2, server.count("widget/pcinfo"))

        // While a request hangs a second one is dropped, with no update; the failed one answers the cache.
        ServerSocket(0).use { hang ->
            CoreNet.getInstance().baseUrl = "http://127.0.0.1:${hang.localPort}"
            val sent = updates(CommercialWidget::class.java).size
            val first = thread { CommercialReqService().refreshDataSync(ctx, id, "manual", Bundle()) }
            val conn = hang.accept()
            refresh(id, "manual")
            assertTrue(first.isAlive)
            assertEquals(sent, updates(CommercialWidget::class.java).size)
            conn.close()
            hang.close()
            waitUntil { !first.isAlive }
            assertEquals(sent + 1, updates(CommercialWidget::class.java).size)
            assertEquals(cache(), lastReply())
        }

        // Offline: the cache. Logged out: the cache is cleared and a null reply sent.
        CoreNet.getInstance().baseUrl = server.baseUrl()
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        refresh(id, "manual")
        assertEquals(cache(), lastReply())
        assertEquals(2, server.count("widget/pcinfo"))
        MMKVUtil.encodeString("sns_info", "")
        refresh(id, "manual")
        assertEquals("", cache())
        assertNull(lastReply())
    }
}
