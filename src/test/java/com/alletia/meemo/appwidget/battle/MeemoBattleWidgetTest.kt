package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class MeemoBattleWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(context))
    private val provider = ComponentName(context, MeemoBattleWidget::class.java)
    private var server: StubServer? = null

    @Before fun setUp() {
        val sns = "openId=o1&uid=u1&ticket=t1&env=1&lang=en"
        MMKVUtil.encodeString("sns_info", sns)
        UserMgr.getInstance().init(sns)
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { provider = this@MeemoBattleWidgetTest.provider })
        // Robolectric hands an explicit broadcast to every receiver whose filter matches; Android only to the named one.
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .filter { it.broadcastReceiver !is MeemoBattleWidget && it.intentFilter.hasAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE) }
            .forEach { context.unregisterReceiver(it.broadcastReceiver) }
    }

    @After fun tearDown() {
        server?.stop()
    }

    private fun serve(dataDir: File? = null) {
        server?.stop()
        server = if (dataDir == null) StubServer.start(0) else StubServer.start(0, dataDir)
        CoreNet.getInstance().baseUrl = server!!.baseUrl()
    }

    /** Runs main-looper tasks one at a time (network replies come from other threads) until done() holds. */
    private fun runUntil(done: () -> Boolean, onTask: () -> Unit = {}) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
            onTask()
        }
    }

    /** What the system does when the user adds the widget: bind an id and send the provider an update. */
    private fun addWidget(id: Int): Int {
        widgets.bindAppWidgetId(id, provider)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        return id
    }

    private fun <T : View> view(id: Int, viewId: Int): T = widgets.getViewFor(id)!!.findViewById<T>(viewId)!!

    private fun text(id: Int, viewId: Int) = view<TextView>(id, viewId).text.toString()

    private fun visibility(id: Int, viewId: Int) = view<View>(id, viewId).visibility

    private fun refreshIconColor(id: Int): Int? =
        (widgets.getViewFor(id)?.findViewById<ImageView>(R.id.refresh_icon)?.drawable as? GradientDrawable)?.color?.defaultColor

    @Test
    fun addingTheWidgetRequestsAndRendersGoalRecordsHistoryAndButton() {
        serve()
        val id = addWidget(21)
        runUntil({ widgets.getViewFor(id)?.findViewById<TextView>(R.id.goal_label)?.text?.isNotEmpty() == true })
        assertEquals(1, server!!.requests().count { it.path == "widget/battle" })

        // In-progress goal: the current rating beside the segment icon, no remaining days.
        assertEquals("Season goal", text(id, R.id.goal_label))
        assertEquals("Player One", text(id, R.id.goal_text))
        assertEquals("Gold II", text(id, R.id.rating_text))
        assertEquals(View.VISIBLE, visibility(id, R.id.cur_segment_icon))
        assertEquals(View.INVISIBLE, visibility(id, R.id.remain_days_layout))

        // Records: the highlight header and one row per record from the list service; no button.
        assertEquals("3 wins in a row", text(id, R.id.list_header_text))
        assertEquals(View.GONE, visibility(id, R.id.button_layout))
        val list = view<ListView>(id, R.id.battle_list)
        assertEquals(3, list.adapter.count)
        val row = list.adapter.getView(2, null, list)
        val result = row.findViewById<TextView>(R.id.battle_item_result)!!
        assertEquals("Defeat", result.text.toString())
        assertEquals(0xFFEF5350.toInt(), result.currentTextColor)
        assertEquals("Casual 2/6/4", row.findViewById<TextView>(R.id.battle_item_text)!!.text.toString())
        assertEquals("20:31", row.findViewById<TextView>(R.id.battle_item_time)!!.text.toString())

        // Another user's reply: achieved goal, no records, so the history segment and the launch button.
        val dir = Files.createTempDirectory("battle").toFile()
        File(dir, "widget").mkdirs()
        File(dir, "widget/battle.json").writeText(
            """{"code":0,"msg":"ok","info":{"goal":{"achieveStat":1,"remainDays":"2 days","remainDaysStat":0,
            "goalLabel":"Goal reached","curRating":"Diamond","goalRating":"Platinum"},
            "records":{"records":[],"button":{"text":"Launch","jumpUrl":"meemo://battle/launch"},
            "historySegment":{"text":"Last season","rating":"Gold I","segmentIcon":""}}}}"""
        )
        serve(dir)
        val sns = "openId=o2&uid=u2&ticket=t2&env=1&lang=en"
        MMKVUtil.encodeString("sns_info", sns)
        UserMgr.getInstance().init(sns)
        val id2 = addWidget(22)
        runUntil({ widgets.getViewFor(id2)?.findViewById<TextView>(R.id.goal_label)?.text?.toString() == "Goal reached" })

        assertEquals("Diamond/Platinum", text(id2, R.id.rating_text))
        assertEquals(View.GONE, visibility(id2, R.id.cur_segment_icon))
        assertEquals(View.VISIBLE, visibility(id2, R.id.remain_days_layout))
        assertEquals("2 days", text(id2, R.id.remain_days_text))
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
        serve()
        val id = addWidget(31)
        runUntil({ widgets.getViewFor(id)?.findViewById<TextView>(R.id.goal_label)?.text?.isNotEmpty() == true })
        val loading = 0xFF4FC3F7.toInt()
        val white = 0xFFFFFFFF.toInt()
        assertEquals(white, refreshIconColor(id))

        view<View>(id, R.id.refresh_layout).performClick()
        var sawLoading = false
        runUntil(
            { server!!.requests().count { it.path == "widget/battle" } == 2 && sawLoading && refreshIconColor(id) == white },
            { if (refreshIconColor(id) == loading) sawLoading = true }
        )
        assertEquals(View.VISIBLE, visibility(id, R.id.goal_layout))
    }
}
