/*
 * Installs one small friend widget, two PK widgets and one calendar widget. setUp refreshes them
 * all once and waits until each shows its first text, so every test starts from rendered widgets.
 * The tests then check the fetched texts, each widget's refresh button and the link the content
 * tap opens.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.calendar.ActivityCalendarWidget
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.appwidget.util.WidgetReqHelper
import com.alletia.meemo.utils.net.CoreNet
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** The small friend, PK and activity-calendar widgets, served the stand-in server's own data (stubs/server/data). */
@RunWith(RobolectricTestRunner::class)
class SmallPkCalendarWidgetTest {
    private lateinit var server: StubServer
    /**
     * Widget ids assigned by install in setUp.
     */
    private var small = 0
    private var pk = intArrayOf()
    private var calendar = 0

    @Before
    fun setUp() {
        server = StubServer.start(0).also { CoreNet.getInstance().baseUrl = it.baseUrl() }
        login()
        deliverToNamedProviderOnly()
        small = install(MeemoAppSmallWidget::class.java)
        // Two PK ids, so the test can show that requests are made per id.
        pk = intArrayOf(install(MeemoPopularVSWidget::class.java), install(MeemoPopularVSWidget::class.java))
        calendar = install(ActivityCalendarWidget::class.java)
        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(ctx, "manual", Bundle())
        // The refresh runs asynchronously, so this waits on all four widgets.
        waitUntil {
            text(small, R.id.small_friend_count) != null && text(calendar, R.id.activity_calendar_name) != null &&
                    pk.all { text(it, R.id.pk_vs_status) != null }
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun view(id: Int) = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)

    private fun text(id: Int, viewId: Int) =
        view(id)?.findViewById<TextView>(viewId)?.text?.toString()?.takeIf { it.isNotEmpty() }

    @Test
    fun refreshAllFetchesAndShowsEachWidgetsReply() {
        // Exactly one widget/info request for the single small widget.
        assertEquals(1, server.count("widget/info"))
        assertEquals("Team night", text(small, R.id.small_friend_activity_name))
        assertEquals("2 friends", text(small, R.id.small_friend_count))

        // One request per PK widget id; each widget shows the enums decoded from the server's numbers.
        val pkIds = server.requests().filter { it.path == "widget/pk" }.map { Regex("\"widgetId\":(\\d+)").find(it.body)!!.groupValues[1].toInt() }
        assertEquals(pk.sorted(), pkIds.sorted())
        for (id in pk) {
            val shown = listOf(R.id.pk_vs_status, R.id.pk_vs_type, R.id.pk_vs_result, R.id.pk_vs_reward).map { text(id, it) }
            assertEquals(listOf("In progress", "4 vs 4", "Win", "Reward ready"), shown)
        }

        assertEquals(1, server.count("widget/activity"))
        assertEquals("Spring carnival", text(calendar, R.id.activity_calendar_name))
        assertEquals(View.VISIBLE, view(calendar)!!.findViewById<View>(R.id.activity_calendar_reddot)!!.visibility)
    }

    @Test
    fun refreshButtonRequestsTheWidgetsService() {
        fun tap(id: Int, path: String, requests: Int) {
            val before = server.count(path)
            view(id)!!.findViewById<View>(R.id.refresh_layout)!!.performClick()
            // Waits for the count to rise by the expected number of requests.
            waitUntil { server.count(path) == before + requests }
        }
        tap(small, "widget/info", 1)
        // A PK refresh refreshes every PK widget.
        tap(pk[0], "widget/pk", 2)
        tap(calendar, "widget/activity", 1)
    }

    @Test
    fun aTapOnTheContentOpensTheAppsPageAtTheWidgetsLink() {
        view(small)!!.findViewById<View>(R.id.small_friend_content)!!.performClick()
        val tap = shadowOf(ctx).nextStartedActivity
        // The started intent is resolved through the package manager to confirm it targets
        // SNSFlutterActivity.
        assertEquals(SNSFlutterActivity::class.java.name, ctx.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)

        // The page's route, as the Dart side sees it.
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java, tap).create()
        val routes = mutableListOf<Any?>()
        // Set after create and before start on the engine's Dart side, so it records each route
        // the flutter_qapm calls carry.
        MethodChannel(page.get().flutterEngine.dartExecutor.dartSide, "flutter_qapm").setMethodCallHandler { call, result ->
            routes += (call.arguments as Map<*, *>)["route"]
            result.success(null)
        }
        page.start()
        // Runs the queued main-looper work so the route call is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the latest route is checked.
        assertEquals("meemo://widget/friend?sub=friend", routes.last())
    }
}
