/*
 * Adds the commercial widget as the system would and checks its pages against a local server's
 * replies. The first tab shows at once, and tapping a tab switches the page from the one cached
 * reply and clears that page's red dot. The no-auth and net-error layouts appear for a missing
 * user or a short reply. Some tests hold the main looper's clock still or release an image server
 * on demand, to check that late images never bring back an older render and that a page with
 * failed or slow images shows placeholders. Other tests cover a user saved by the app, the
 * widget_fake_data switch, and the md5 cache cleared when the provider is disabled.
 */
package com.alletia.meemo.appwidget.commercial

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.appwidget.count
import com.alletia.meemo.appwidget.ctx
import com.alletia.meemo.appwidget.install
import com.alletia.meemo.appwidget.login
import com.alletia.meemo.appwidget.startServer
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.appwidget.waitUntil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.alletia.meemo.appwidget.deliverToNamedProviderOnly
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CommercialWidgetTest {
    private val manager get() = AppWidgetManager.getInstance(ctx)
    private val widget get() = ComponentName(ctx, CommercialWidget::class.java)
    /**
     * lateinit because one test never starts a server; tearDown checks before stopping.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() = deliverToNamedProviderOnly()

    @After
    fun tearDown() {
        if (::server.isInitialized) server.stop()
    }

    /** Installs a widget and sends the system's update for it, as when the user adds it. */
    private fun addWidget(): Int = install(CommercialWidget::class.java).also {
        // Sent to this provider by component, for the one new id.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widget)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(it)))
    }

    /**
     * Null while the widget has not been drawn, or when the current layout lacks the view.
     */
    private fun shown(id: Int, viewId: Int): View? = shadowOf(manager).getViewFor(id)?.findViewById(viewId)

    private fun text(id: Int, viewId: Int) = (shown(id, viewId) as TextView?)?.text?.toString()

    /**
     * Unlike text, this cast fails the test if the view is missing.
     */
    private fun color(id: Int, viewId: Int) = (shown(id, viewId) as TextView).currentTextColor

    private fun tap(id: Int, viewId: Int) {
        shown(id, viewId)!!.performClick()
        // Idling runs what the click posted, such as the tab switch's redraw.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addingRendersTheFirstTabAndATabTapShowsItsPageAndClearsItsRedDot() {
        // The stand-in server's own widget/pcinfo data.
        server = StubServer.start(0).also { CoreNet.getInstance().baseUrl = it.baseUrl() }
        login()
        val id = addWidget()
        // Aster is the first page's player in the server's reply.
        waitUntil { text(id, R.id.commercial_player_name) == "Aster" }
        assertEquals(1, server.count("widget/pcinfo"))
        assertEquals("3/10", text(id, R.id.commercial_progress_text))
        assertEquals(ctx.getColor(R.color.commercial_tab_selected), color(id, R.id.first_page_tab))
        assertEquals(View.VISIBLE, shown(id, R.id.second_page_red_dot)!!.visibility)

        // The second tab must switch page without a new request, as checked below.
        tap(id, R.id.second_page_tab)
        waitUntil { text(id, R.id.commercial_player_name) == "Bramble" }
        assertEquals(ctx.getColor(R.color.commercial_tab_selected), color(id, R.id.second_page_tab))
        assertEquals(View.GONE, shown(id, R.id.second_page_red_dot)!!.visibility)
        assertEquals(View.VISIBLE, shown(id, R.id.third_page_red_dot)!!.visibility)
        // Page 1 is in dark mode; the cache keeps its red dot cleared; all pages come in the one reply.
        assertEquals(ctx.getColor(R.color.commercial_text_dark), color(id, R.id.commercial_player_name))
        // Reads the cached reply back as a CommercialReply; infos[1] is the second page, whose red
        // dot the tap cleared.
        assertFalse(Gson().fromJson(CommercialReqService.internalGetRspCache(), CommercialReply::class.java).infos[1].hasRedDot)
        // Still one request, so the tab switch was served from the cache.
        assertEquals(1, server.count("widget/pcinfo"))
    }

    /** Tab 1 shows a served centre image and avatar, tab 2's image is missing and its avatar is secondAvatar, tab 3 has none. */
    private fun serveThreePages(secondAvatar: String = "") {
        val pages = """{"code":0,"md5":"m","infos":[{"mode":0,"detail":{"playerName":"Aster","playerAvatar":"{{base}}/files/c.png","centerImage":"{{base}}/files/c.png"}},
            {"mode":0,"detail":{"playerName":"Bramble","playerAvatar":"$secondAvatar","centerImage":"{{base}}/files/missing.png"}},{"mode":0,"detail":{"playerName":"Cinder"}}]}"""
        // The centre image is served from the bytes of the project's pc_center.png, while
        // missing.png is never written, so the second page's centre image cannot load.
        server = startServer(mapOf("widget/pcinfo.json" to pages, "files/c.png" to File("stubs/server/data/files/pc_center.png").readBytes()))
        login()
        seedPbConfig(mapOf("avatar_https" to "0"))
    }

    /** Runs what the main looper has due without moving its clock, so images' delayed posts wait. */
    private fun waitHoldingTime(cond: () -> Boolean) {
        // idle() runs only what is due now without moving the looper clock, so delayed image posts
        // stay queued while the condition is polled.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * 50 rounds of 40 ms move the looper clock 2 s in all, with short sleeps so image threads can
     * post their results.
     */
    private fun letImagesLand() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        Thread.sleep(10)
    }

    /**
     * Null before the widget is drawn, or in a layout without the centre image.
     */
    private fun centreImage(id: Int) = (shown(id, R.id.commercial_center_image) as ImageView?)?.drawable

    @Test
    fun anImageThatLoadsAfterTheWidgetIsDrawnAgainNeverBringsBackTheOlderRender() {
        serveThreePages()
        val id = addWidget()
        // Logout while the first tab's image loads: the no-auth layout stays.
        waitHoldingTime { text(id, R.id.commercial_player_name) == "Aster" }
        // Logging out through the app's saved game info and then refreshing swaps in the no-auth
        // layout while the first page's image is still pending.
        AuthUtil.saveGameInfo(ctx, "")
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        waitHoldingTime { shown(id, R.id.content_view) == null }
        // Letting the held image land must not restore the content layout it was loaded for.
        letImagesLand()
        assertNull(shown(id, R.id.content_view))
        assertNotNull(shown(id, R.id.no_auth_view))

        // Back in, a quick tap on the third tab while the first tab's image loads.
        login()
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        waitHoldingTime { text(id, R.id.commercial_player_name) == "Aster" }
        // The third tab is tapped while page 1's image is pending; page 3 has no images.
        tap(id, R.id.third_page_tab)
        waitHoldingTime { text(id, R.id.commercial_player_name) == "Cinder" }
        // Page 1's pending image lands after page 3 is drawn and must not replace it.
        letImagesLand()
        assertEquals("Cinder", text(id, R.id.commercial_player_name))
    }

    @Test
    fun aPageWhoseImagesFailOrLoadLateShowsThePlaceholdersNotThePreviousPagesImages() {
        // Tab 2's avatar is sent only once released.
        val release = CountDownLatch(1)
        // Port 0 picks a free port on loopback; the handler blocks each request until the latch
        // opens.
        val avatars = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                release.await()
                val png = File("stubs/server/data/files/pc_center.png").readBytes()
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
        serveThreePages("http://127.0.0.1:${avatars.address.port}/a.png")
        val id = addWidget()
        val avatar = { (shown(id, R.id.commercial_player_avatar) as ImageView).drawable }
        // Page 1's centre image and avatar have both loaded as bitmaps, so an older image exists
        // that could leak into the next page.
        waitUntil { centreImage(id) is BitmapDrawable && avatar() is BitmapDrawable }
        tap(id, R.id.second_page_tab)
        // The missing.png request shows that the second page's centre image was tried and failed.
        waitUntil { text(id, R.id.commercial_player_name) == "Bramble" && server.count("files/missing.png") == 1 }
        // While the avatar is held, the avatar view shows the drawable made from
        // widget_default_avatar.
        assertEquals(R.drawable.widget_default_avatar, shadowOf(avatar()).createdFromResId)
        letImagesLand()
        // After the failed load the centre image is still not a bitmap, so page 1's image was not
        // carried over.
        assertFalse(centreImage(id) is BitmapDrawable)
        release.countDown()
        // Once released, the held avatar arrives and replaces the placeholder.
        waitUntil { avatar() is BitmapDrawable }
        avatars.stop(0)
    }

    @Test
    fun aNewUserSavedByTheAppRefreshesAWidgetShowingTheLoginPrompt() {
        server = StubServer.start(0).also { CoreNet.getInstance().baseUrl = it.baseUrl() }
        // No login here, so the widget first draws the no-auth layout.
        seedPbConfig(emptyMap())
        val id = addWidget()
        waitUntil { shown(id, R.id.no_auth_view) != null }
        // Saving a user through the app must refresh the widget by itself, with no refresh call
        // from the test.
        AuthUtil.saveGameInfo(ctx, "meemo://auth?openId=o42&uid=42&ticket=t&env=0")
        waitUntil { text(id, R.id.commercial_player_name) == "Aster" }
        assertEquals(1, server.count("widget/pcinfo"))
    }

    @Test
    fun fakeDataAlternatesBetweenContentAndNetError() {
        // No pcinfo file is served, so content can only come from the fake-data switch.
        server = startServer(emptyMap())
        login()
        seedPbConfig(mapOf("widget_fake_data" to "1"))
        val id = addWidget()
        fun content() = text(id, R.id.commercial_player_name) == "Aster"
        fun netError() = shown(id, R.id.content_view) == null && shown(id, R.id.net_error_view) != null
        waitUntil { content() || netError() }
        // Which state comes first is not fixed; each later refresh must flip to the other one.
        val first = content()
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        waitUntil { if (first) netError() else content() }
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        waitUntil { if (first) content() else netError() }
    }

    @Test
    fun noSnsInfoShowsNoAuthAndAShortReplyShowsNetErrorWhoseRetryRequestsAgain() {
        // A reply with two pages and no details, which the widget must render as a net error.
        server = startServer(mapOf("widget/pcinfo.json" to """{"code":0,"infos":[{"mode":0},{"mode":0}]}"""))
        val noAuth = addWidget()
        waitUntil { shown(noAuth, R.id.no_auth_view) != null }
        assertNull(shown(noAuth, R.id.content_view))
        // Tapping the no-auth view opens an activity.
        tap(noAuth, R.id.no_auth_view)
        assertNotNull(shadowOf(ctx).nextStartedActivity)

        login()
        val id = addWidget()
        waitUntil { shown(id, R.id.net_error_view) != null }
        assertNull(shown(id, R.id.content_view))
        assertEquals(1, server.count("widget/pcinfo"))
        tap(id, R.id.net_error_view)
        // The retry goes to UserActionReceiver with an extra naming its origin.
        val retry = shadowOf(ctx).broadcastIntents.last { it.component?.className == UserActionReceiver::class.java.name }
        assertEquals("""{"origin":"net_error"}""", retry.getStringExtra("extra"))
        waitUntil { server.count("widget/pcinfo") == 2 }
    }

    @Test
    fun removingTheLastInstanceClearsTheMd5Cache() {
        // Two ids' md5 keys and one id's cached reply are seeded; disabling must remove both md5
        // keys and keep the reply.
        MMKVUtil.encodeString("key_rsp_md5_TYPE_COMMERCIAL_7", "a")
        MMKVUtil.encodeString("key_rsp_md5_TYPE_COMMERCIAL_8", "b")
        MMKVUtil.encodeString("key_rsp_TYPE_COMMERCIAL_7", "{}")
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(widget))
        // Runs the provider's handling of the disabled broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MMKVUtil.hasKey("key_rsp_md5_TYPE_COMMERCIAL_7") || MMKVUtil.hasKey("key_rsp_md5_TYPE_COMMERCIAL_8"))
        assertTrue(MMKVUtil.hasKey("key_rsp_TYPE_COMMERCIAL_7"))
    }
}
