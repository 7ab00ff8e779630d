/*
 * Tests the large friend widget against a local server that serves JSON and PNG files from a temp
 * folder, so a test can rewrite a reply mid-run. setUp copies the data, points CoreNet at the
 * server, logs in and registers the provider. addWidget then seeds config and sends the update
 * broadcast for the widget id, and the helpers read the rendered views through the shadow
 * AppWidgetManager. The page on show is read back from MMKV's CUR_WIDGET as a WidgetInternalType
 * ordinal.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.combine.CombineWidgetHelper
import com.alletia.meemo.appwidget.friend.LargeFriendReqService
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeemoAppLargeWidgetTest {
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
    private val provider = ComponentName(ctx, MeemoAppLargeWidget::class.java)
    /**
     * Each test instance gets a fresh temp folder, so replies rewritten by one test never reach
     * another.
     */
    private val data = Files.createTempDirectory("large").toFile()
    private lateinit var server: StubServer
    /**
     * The fixed widget id that addWidget binds and every view lookup uses.
     */
    private val id = 40

    @Before
    fun setUp() {
        // The stand-in data of the widget endpoints and their images, in a folder the smart test rewrites.
        File("stubs/server/data/widget").copyRecursively(File(data, "widget"))
        // Only PNGs are copied from the files folder, and the !! fails at once if that folder
        // can't be listed.
        File("stubs/server/data/files").listFiles { f -> f.name.endsWith(".png") }!!
            .forEach { it.copyTo(File(data, "files/${it.name}")) }
        server = StubServer.start(0, data)
        CoreNet.getInstance().baseUrl = server.baseUrl()
        login()
        deliverToNamedProviderOnly()
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = this@MeemoAppLargeWidgetTest.provider })
    }

    @After
    fun tearDown() = server.stop()

    /** What the system does when the user adds the widget: bind an id and send the provider an update. */
    private fun addWidget(config: Map<String, String>) {
        // avatar_https=0 is added to every test's config.
        seedPbConfig(config + ("avatar_https" to "0"))
        widgets.bindAppWidgetId(id, provider)
        ctx.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
    }

    /**
     * Returns null until the provider has pushed views for the id, so the helpers give null
     * instead of throwing and waitUntil keeps polling.
     */
    private fun <T : View> view(viewId: Int): T? = widgets.getViewFor(id)?.findViewById(viewId)
    private fun text(viewId: Int) = view<TextView>(viewId)?.text?.toString()
    private fun visibility(viewId: Int) = view<View>(viewId)?.visibility
    /**
     * Unlike the other helpers, this one fails if the view is absent.
     */
    private fun click(viewId: Int) = view<View>(viewId)!!.performClick()
    /**
     * Gives -1 when no page has been stored yet.
     */
    private fun curWidget() = MMKVUtil.decodeInt(CombineWidgetHelper.CUR_WIDGET, -1)
    /**
     * The centre pixel of the view's bitmap, or null when the drawable is missing or not a bitmap.
     */
    private fun pixel(viewId: Int) = (view<ImageView>(viewId)?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
    /**
     * Same centre-pixel read, for an ImageView found outside the hosted views, such as a list row.
     */
    private fun centre(image: ImageView?) = (image?.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
    private fun refreshAll() = WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())

    /** The next reply of widget/accompany, fetched by a tap on the shown page's refresh button. */
    private fun replyAccompany(json: String, shown: () -> Boolean) {
        // Written before the click, so the fetch the refresh triggers reads the new reply.
        File(data, "widget/accompany.json").writeText(json)
        click(R.id.refresh_layout)
        waitUntil(shown)
    }

    @Test
    fun independentModeRequestsFriendDataAndShowsBackgroundGiftFriendsAndCard() {
        addWidget(emptyMap())
        // Waits for the served background image, recognised by its centre pixel.
        waitUntil { pixel(R.id.iv_widget_friend_large_bg) == 0xFF0000FF.toInt() }
        // The widget/info request names TYPE_FRIEND_4x2 as its size.
        assertTrue(server.await("widget/info", 1000).body.contains("\"size\":\"TYPE_FRIEND_4x2\""))

        assertEquals(View.VISIBLE, visibility(R.id.rel_gift_layout))
        assertEquals("Team night", text(R.id.tv_giftcard_giftname))
        assertEquals(0xFFFFDD21.toInt(), view<TextView>(R.id.tv_giftcard_giftname)!!.currentTextColor)
        assertEquals(0xFFFFFF00.toInt(), pixel(R.id.v_avatar_1_giftcard))
        assertEquals(View.VISIBLE, visibility(R.id.lv_friend_list))
        // Each friend's avatar from the served files.
        fun avatar(index: Int) = view<ListView>(R.id.lv_friend_list)!!.let { list ->
            centre(list.adapter.getView(index, null, list).findViewById(R.id.iv_friend_avatar))
        }
        // Avatars load asynchronously, so the rows are rebuilt through the adapter's getView until
        // both centre pixels match the served files.
        waitUntil { avatar(0) == 0xFFFF8A65.toInt() && avatar(1) == 0xFF4FC3F7.toInt() }
        assertEquals("Ann: ready for tonight?", text(R.id.message_content_text))
        assertEquals(View.GONE, visibility(R.id.card_placeholder))
        // No paging outside the combined and smart modes.
        assertEquals(View.GONE, visibility(R.id.large_page_indicator))
    }

    @Test
    fun combinedModeDotsSwitchBetweenFriendAndBattlePages() {
        // Combined mode starts on the friend page: its dot is lit and the battle dot shows a red
        // dot.
        addWidget(mapOf("combine_widget" to "1"))
        waitUntil { text(R.id.tv_giftcard_giftname) == "Team night" }
        assertEquals(View.VISIBLE, visibility(R.id.light_friend))
        assertEquals(View.VISIBLE, visibility(R.id.iv_indicator_item_redot_battle))
        assertEquals(View.GONE, visibility(R.id.iv_indicator_item_redot))

        // A tap on the battle dot fetches widget/battle once, stores TYPE_BATTLE_RECORD, moves the
        // light and clears the battle red dot.
        click(R.id.c_battle_page_layout)
        waitUntil { text(R.id.goal_label) == "Season goal" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD.ordinal, curWidget())
        assertEquals(1, server.requests().count { it.path == "widget/battle" })
        assertEquals(View.VISIBLE, visibility(R.id.light_battle))
        assertEquals(View.INVISIBLE, visibility(R.id.light_friend))
        assertEquals(View.GONE, visibility(R.id.iv_indicator_item_redot_battle))

        // Going back to friends stores TYPE_FRIEND_4x2 and shows the battle red dot again.
        click(R.id.c_friend_widget_page_layout)
        waitUntil { text(R.id.tv_giftcard_giftname) == "Team night" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal, curWidget())
        assertEquals(View.VISIBLE, visibility(R.id.light_friend))
        assertEquals(View.VISIBLE, visibility(R.id.iv_indicator_item_redot_battle))
    }

    @Test
    fun smartModeShowsTheTypeTheAccompanyReplyNames() {
        addWidget(mapOf("enable_smart_widget" to "1"))
        waitUntil { text(R.id.message_content_text) == "Ann: ready for tonight?" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal, curWidget())
        // The message card's button (action 0) opens the card's jump.
        click(R.id.smart_card_container)
        // Only the prefix is checked, because the chat jump carries a query after the path.
        assertTrue(shadowOf(ctx).nextStartedActivity.data.toString().startsWith("meemo://chat/ann?"))

        // Each further reply comes after a tap on the shown page's refresh button.
        fun reply(file: String, shown: () -> Boolean) {
            // overwrite = true lets each file replace the reply served before it.
            File("stubs/server/data/widget/$file").copyTo(File(data, "widget/accompany.json"), overwrite = true)
            click(R.id.refresh_layout)
            waitUntil(shown)
        }
        // The stored page type follows each reply in turn: battle record, then friend wow.
        reply("accompany_battle.json") { text(R.id.goal_label) == "Season goal" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD.ordinal, curWidget())

        reply("accompany_wow.json") { text(R.id.calendar_content_text) == "Season finale in 2 days" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW.ordinal, curWidget())

        // Hide: leisure mode with the first two of three online friends.
        reply("accompany_hide.json") { visibility(R.id.fl_online_friends_container) == View.VISIBLE }
        // The hide reply keeps the friend page type but shows the online-friends row in place of
        // the list.
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal, curWidget())
        assertEquals(View.VISIBLE, visibility(R.id.iv_online_friend_1))
        assertEquals(View.VISIBLE, visibility(R.id.iv_online_friend_2))
        assertEquals(View.GONE, visibility(R.id.lv_friend_list))

        // A friend reply of widget/info reaching the smart widget (a request sent before the mode switch) is
        // shown as a friend reply.
        LargeFriendReqService().refreshDataAsync(ctx, id, "manual", Bundle())
        // The friend-service reply is drawn as the friend page even though the widget is in smart
        // mode.
        waitUntil { text(R.id.tv_giftcard_giftname) == "Team night" }
        assertEquals(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal, curWidget())
        assertEquals(View.VISIBLE, visibility(R.id.lv_friend_list))
    }

    @Test
    fun noLoginShowsTheLoginPromptAndNoReplyTheRetryViewWhoseTapRefetches() {
        addWidget(emptyMap())
        waitUntil { text(R.id.tv_giftcard_giftname) == "Team night" }
        // An empty launch string logs the user out before the refresh.
        AuthUtil.saveGameInfo(ctx, "")
        // refreshAll requests data for every installed widget, this one included.
        refreshAll()
        waitUntil { visibility(R.id.no_auth_view) == View.VISIBLE }
        assertEquals(View.GONE, visibility(R.id.c_friend_bg_container))
        assertEquals(View.GONE, visibility(R.id.net_error_view))

        // Back in, nothing cached and the server has no data: the retry view, whose tap asks again.
        File(data, "widget/info.json").delete()
        login()
        refreshAll()
        waitUntil { visibility(R.id.net_error_view) == View.VISIBLE }
        assertEquals(View.GONE, visibility(R.id.no_auth_view))
        assertEquals(View.GONE, visibility(R.id.c_friend_bg_container))
        // The count before the tap; the retry must add exactly one widget/info request.
        val asked = server.count("widget/info")
        click(R.id.net_error_view)
        waitUntil { server.count("widget/info") == asked + 1 }
    }

    @Test
    fun smartRepliesShowTheirOwnCardAndListAndALegacyFriendReplyIsTheFriendPage() {
        // A reply of widget/accompany in the legacy friend format (widget/info's).
        val legacy = File(data, "widget/info.json").readText()
        // The legacy reply is served before the widget is added, so the very first smart fetch
        // gets it.
        File(data, "widget/accompany.json").writeText(legacy)
        addWidget(mapOf("enable_smart_widget" to "1"))
        waitUntil { text(R.id.tv_giftcard_giftname) == "Team night" }
        assertEquals("Ann: ready for tonight?", text(R.id.message_content_text))
        assertEquals(View.VISIBLE, visibility(R.id.lv_friend_list))

        // Leisure mode after the friend page: no friend list.
        replyAccompany(File(data, "widget/accompany_hide.json").readText()) { visibility(R.id.fl_online_friends_container) == View.VISIBLE }
        assertEquals(View.GONE, visibility(R.id.lv_friend_list))

        // A reply without a card, then one with a card: the card is back.
        val cardless = JsonParser.parseString(legacy).asJsonObject.apply { remove("card") }.toString()
        // Without a card the list returns but ll_card is gone; serving the original reply again
        // brings the card back.
        replyAccompany(cardless) { visibility(R.id.lv_friend_list) == View.VISIBLE }
        assertEquals(View.GONE, visibility(R.id.ll_card))
        replyAccompany(legacy) { visibility(R.id.ll_card) == View.VISIBLE }
    }
}
