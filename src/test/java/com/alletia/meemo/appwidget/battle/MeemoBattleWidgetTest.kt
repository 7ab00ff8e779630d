/*
 * Adds the battle widget the way the system does and checks what it renders from a local server's
 * replies. One test walks both layouts of the goal section by adding a second widget for a second
 * user whose reply has no records: records listed in the first, the history segment and launch
 * button in the second. The other test taps the refresh button and follows the icon through its
 * loading color and back to white while a second request is made. Rendering is read from the views
 * the shadow AppWidgetManager holds per widget id. Main-looper tasks are run by hand because
 * replies arrive on other threads.
 */
package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.count
import com.alletia.meemo.appwidget.ctx
import com.alletia.meemo.appwidget.deliverToNamedProviderOnly
import com.alletia.meemo.appwidget.install
import com.alletia.meemo.appwidget.login
import com.alletia.meemo.appwidget.startServer
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class MeemoBattleWidgetTest {
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
    /**
     * Every server a test starts goes in here, so tearDown stops all of them, including the one
     * started mid-test.
     */
    private val servers = mutableListOf<StubServer>()

    /**
     * Logging in first gives the widget a user to request for; re-registering the providers keeps
     * each widget's updates to itself.
     */
    @Before fun setUp() {
        login()
        deliverToNamedProviderOnly()
    }

    @After fun tearDown() = servers.forEach { it.stop() }

    /** The stand-in server with the project's data (stubs/server/data). */
    private fun projectServer() = StubServer.start(0).also { servers += it; CoreNet.getInstance().baseUrl = it.baseUrl() }

    /** What the system does when the user adds the widget: an id for the provider, then an update to it. */
    private fun addWidget(): Int {
        val id = install(MeemoBattleWidget::class.java)
        // The explicit component means only this provider draws the update, and only for the one
        // new id.
        ctx.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(ctx, MeemoBattleWidget::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        return id
    }

    /** Runs main-looper tasks one at a time (replies come from other threads) until done() holds. */
    private fun runUntil(done: () -> Boolean, afterTask: () -> Unit = {}) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Running one task at a time, rather than idling, lets afterTask see short-lived
            // states between tasks; when the queue is empty the thread sleeps so reply threads can
            // post.
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
            afterTask()
        }
    }

    /**
     * Null until the widget has been drawn for that id, or when the view is not in the drawn
     * layout.
     */
    private fun <T : View> view(id: Int, viewId: Int): T? = widgets.getViewFor(id)?.findViewById(viewId)

    private fun text(id: Int, viewId: Int) = view<TextView>(id, viewId)?.text?.toString()

    private fun visibility(id: Int, viewId: Int) = view<View>(id, viewId)!!.visibility

    /**
     * Null when the icon's drawable is not a GradientDrawable, so only a tinted shape yields a
     * color.
     */
    private fun refreshIconColor(id: Int) = (view<ImageView>(id, R.id.refresh_icon)?.drawable as? GradientDrawable)?.color?.defaultColor

    @Test
    fun addingTheWidgetRequestsAndRendersGoalRecordsHistoryAndButton() {
        val server = projectServer()
        val id = addWidget()
        // The goal label stays empty or missing until the first reply has been rendered.
        runUntil({ !text(id, R.id.goal_label).isNullOrEmpty() })
        assertEquals(1, server.count("widget/battle"))

        // Goal in progress: the current rating beside the segment icon, no remaining days.
        assertEquals("Season goal", text(id, R.id.goal_label))
        assertEquals("Player One", text(id, R.id.goal_text))
        assertEquals("Gold II", text(id, R.id.rating_text))
        assertEquals(View.VISIBLE, visibility(id, R.id.cur_segment_icon))
        assertEquals(View.INVISIBLE, visibility(id, R.id.remain_days_layout))

        // Records: the highlight header and one row per record from the list service; no button.
        assertEquals("3 wins in a row", text(id, R.id.list_header_text))
        assertEquals(View.GONE, visibility(id, R.id.button_layout))
        val list = view<ListView>(id, R.id.battle_list)!!
        assertEquals(3, list.adapter.count)
        // Position 2 is the third and last record row.
        val row = list.adapter.getView(2, null, list)
        val result = row.findViewById<TextView>(R.id.battle_item_result)!!
        assertEquals("Defeat", result.text.toString())
        // The result text of a defeat is drawn in the exact color asserted here.
        assertEquals(0xFFEF5350.toInt(), result.currentTextColor)
        assertEquals("Casual 2/6/4", row.findViewById<TextView>(R.id.battle_item_text)!!.text.toString())
        assertEquals("20:31", row.findViewById<TextView>(R.id.battle_item_time)!!.text.toString())

        // Another user's reply: goal achieved, no records, so the history segment and the launch button.
        servers += startServer(mapOf("widget/battle.json" to """{"code":0,"msg":"ok","info":{
            "goal":{"achieveStat":1,"remainDays":"2 days","goalLabel":"Goal reached","curRating":"Diamond","goalRating":"Platinum"},
            "records":{"records":[],"button":{"text":"Launch","jumpUrl":"meemo://battle/launch"},
            "historySegment":{"text":"Last season","rating":"Gold I","segmentIcon":""}}}}"""))
        // A second user, set up the way login() does it but with uid 43, is active before the
        // second widget is added.
        val sns = "meemo://auth?openId=o43&uid=43&ticket=t&env=0"
        MMKVUtil.encodeString("sns_info", sns)
        UserMgr.getInstance().init(sns)
        val id2 = addWidget()
        runUntil({ text(id2, R.id.goal_label) == "Goal reached" })

        // In the achieved state the rating text joins curRating and goalRating with a slash.
        assertEquals("Diamond/Platinum", text(id2, R.id.rating_text))
        assertEquals(View.GONE, visibility(id2, R.id.cur_segment_icon))
        assertEquals(View.VISIBLE, visibility(id2, R.id.remain_days_layout))
        assertEquals("2 days", text(id2, R.id.remain_days_text))
        // With an empty record list the list is hidden and the history segment shows in its place.
        assertEquals(View.GONE, visibility(id2, R.id.battle_list))
        assertEquals(View.VISIBLE, visibility(id2, R.id.history_segment_layout))
        assertEquals("Last season", text(id2, R.id.history_segment_text))
        assertEquals("Gold I", text(id2, R.id.history_segment_rating))
        assertEquals(View.VISIBLE, visibility(id2, R.id.button_layout))
        assertEquals("Launch", text(id2, R.id.button_text))
    }

    @Test
    fun refreshButtonSendsAManualRefreshThatRequestsAgainAndShowsTheLoadingIcon() {
        seedPbConfig(mapOf("manual_refresh_update_ui" to "1"))
        val server = projectServer()
        val id = addWidget()
        runUntil({ !text(id, R.id.goal_label).isNullOrEmpty() })
        val loading = 0xFF4FC3F7.toInt() // widget_refresh_loading
        val white = 0xFFFFFFFF.toInt() // widget_refresh_white
        assertEquals(white, refreshIconColor(id))

        view<View>(id, R.id.refresh_layout)!!.performClick()
        var sawLoading = false
        // Done only after a second request, a loading color seen at some point and white back
        // again; afterTask samples the color after every task because the loading state may last
        // only a few tasks.
        runUntil(
            { server.count("widget/battle") == 2 && sawLoading && refreshIconColor(id) == white },
            { if (refreshIconColor(id) == loading) sawLoading = true }
        )
        // The goal section is still filled after the second reply.
        assertEquals("Season goal", text(id, R.id.goal_label))
    }
}
