package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.os.Bundle
import com.alletia.meemo.appwidget.WidgetTestSupport.count
import com.alletia.meemo.appwidget.WidgetTestSupport.ctx
import com.alletia.meemo.appwidget.WidgetTestSupport.install
import com.alletia.meemo.appwidget.WidgetTestSupport.offMain
import com.alletia.meemo.appwidget.WidgetTestSupport.updates
import com.alletia.meemo.appwidget.WidgetTestSupport.waitUntil
import com.alletia.meemo.appwidget.commercial.CommercialReqService
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GameDataReqServiceTest {
    private lateinit var server: StubServer
    private val pcinfo = "widget/pcinfo"

    @Before
    fun setUp() {
        server = WidgetTestSupport.startServer(mapOf("$pcinfo.json" to """{"code":0,"infos":[{"mode":0},{"mode":1},{"mode":0}]}"""))
        WidgetTestSupport.login()
        seedPbConfig(mapOf("TYPE_COMMERCIAL_req_interval_ms" to "600000"))
    }

    @After
    fun tearDown() = server.stop()

    private fun refresh(id: Int, from: String) = offMain { CommercialReqService().refreshDataSync(ctx, id, from, Bundle()) }

    private fun lastReply() = updates(CommercialWidget::class.java).last().getStringExtra("reply_data")

    @Test
    fun refreshDataSyncFetchesCachesAndUpdatesTheWidget() {
        val id = install(CommercialWidget::class.java)
        refresh(id, "manual")
        // No cached body yet: the md5 goes out empty; the reply is cached and sent to the provider.
        assertTrue(server.requests().last { it.path == pcinfo }.body.contains("\"md5\":\"\""))
        val update = updates(CommercialWidget::class.java).last()
        assertArrayEquals(intArrayOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertTrue(update.getStringExtra("reply_data")!!.contains("\"infos\""))
        assertTrue(CommercialReqService.internalGetRspCache().contains("\"infos\""))

        // With a cached body its md5 goes along; "unchanged" gives the cache.
        val md5 = MMKVUtil.decodeString("key_rsp_md5_TYPE_COMMERCIAL_42")
        refresh(id, "manual")
        assertTrue(md5.isNotEmpty() && server.requests().last { it.path == pcinfo }.body.contains("\"md5\":\"$md5\""))
        assertEquals(2, server.count(pcinfo))

        // A fresh cache answers the system update; an alarm inside the interval gets the cache; so does offline.
        refresh(id, "update_widget_data")
        assertEquals(CommercialReqService.internalGetRspCache(), lastReply())
        refresh(id, "alarm")
        assertEquals(CommercialReqService.internalGetRspCache(), lastReply())
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        refresh(id, "manual")
        shadowOf(cm).setActiveNetworkInfo(network)
        assertEquals(CommercialReqService.internalGetRspCache(), lastReply())
        assertEquals(2, server.count(pcinfo))

        // While a request hangs, a second one is dropped without an update; the failed one answers the cache.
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
            assertEquals(CommercialReqService.internalGetRspCache(), lastReply())
        }

        // Logged out: the cache is cleared and a null reply sent.
        MMKVUtil.encodeString("sns_info", "")
        refresh(id, "manual")
        assertEquals("", CommercialReqService.internalGetRspCache())
        assertNull(lastReply())
    }
}
