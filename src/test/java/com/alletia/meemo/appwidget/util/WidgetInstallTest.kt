/*
 * Drives WidgetInstallHelper and the widget install dialog under Robolectric against a local
 * server that records report events. Each case toggles AppWidgetManager's pin-request support and
 * seeds remote config to choose a path. Depending on the setup, the helper either starts
 * WidgetInstallingActivity with the widget type as dart_type or pins the widget directly. The
 * tests then wait for the dialog to finish, for a report code to reach the server, and for any
 * guide activity that follows. Other cases cover the saved install source and its time window, the
 * first-enabled record, and how a launch route is pinned or rewritten.
 */
package com.alletia.meemo.appwidget.util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.*
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.dialog.WidgetGuideDialogActivity
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class WidgetInstallTest {

    /**
     * Records every request so reported() can search for report events; it is stopped after each
     * test.
     */
    private val server = startServer(emptyMap())
    private val commercial = WidgetType.TYPE_COMMERCIAL.ordinal

    @After
    fun stop() = server.stop()

    /**
     * Waits until a report/event request reaches the server whose body holds the given code as its
     * JSON "code" field.
     */
    private fun reported(code: String) = waitUntil {
        server.requests().any { it.path == "report/event" && it.body.contains("\"code\":\"$code\"") }
    }

    /**
     * Counts the CommercialWidget instances AppWidgetManager knows of; the test expects one more
     * after each accepted pin.
     */
    private fun installed() =
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, CommercialWidget::class.java)).size

    private fun pinAccepted(accepted: Boolean) =
        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(accepted)

    /**
     * Returns null when installWidget started no activity, meaning the widget was pinned directly.
     * Otherwise it checks the dart_type extra and builds the started dialog through its full setup
     * lifecycle.
     */
    private fun install(): WidgetInstallingActivity? {
        WidgetInstallHelper.installWidget(ctx, CommercialWidget::class.java, commercial)
        val started = shadowOf(ctx).nextStartedActivity ?: return null
        assertEquals(commercial, started.getIntExtra("dart_type", -1))
        return Robolectric.buildActivity(WidgetInstallingActivity::class.java, started).setup().get()
    }

    /**
     * The dialog here is expected to give up: it finishes, reports detect_timeout, and then starts
     * a guide, whose intent is returned.
     */
    private fun timeoutGuide(): Intent {
        val dialog = install()!!
        waitUntil { dialog.isFinishing }
        reported("detect_timeout")
        return shadowOf(ctx).nextStartedActivity
    }

    @Test
    fun installWidgetUsesTheDialogOrThePinRequest() {
        pinAccepted(false)
        seedPbConfig(mapOf("max_check_times" to "3"))
        // With pins refused and widget_fail_flutter_guide unset, the fallback guide is
        // WidgetGuideDialogActivity.
        assertEquals(WidgetGuideDialogActivity::class.java.name, timeoutGuide().component!!.className)
        seedPbConfig(mapOf("max_check_times" to "3", "widget_fail_flutter_guide" to "1"))
        val webGuide = timeoutGuide()
        // With widget_fail_flutter_guide at 1, the guide is a deep link resolving to
        // SNSFlutterActivity. Its query ends with the OS type, the brand, API level 35 and the
        // widget type.
        assertEquals(SNSFlutterActivity::class.java.name, ctx.packageManager.resolveActivity(webGuide, 0)!!.activityInfo.name)
        val web = webGuide.dataString!!
        assertTrue(web, web.startsWith("igamesdk://meemo/add_widget_web?url="))
        assertTrue(web.endsWith("&osType=1&brand=robolectric&osVer=35&widgetType=$commercial"))

        pinAccepted(true)
        seedPbConfig(emptyMap())
        // With pins accepted and default config, the dialog still opens but the widget is pinned
        // at once, and the dialog finishes after reporting detect_installed.
        val dialog = install()!!
        assertEquals(1, installed())
        waitUntil { dialog.isFinishing }
        reported("detect_installed")

        // With detect_widget_install_failure at 0, and then with min_support_version at 99,
        // installWidget pins without any dialog. So install() gives null and each call adds one
        // widget.
        seedPbConfig(mapOf("detect_widget_install_failure" to "0"))
        assertNull(install())
        assertEquals(2, installed())
        reported("install_via_pin")
        seedPbConfig(mapOf("min_support_version" to "99"))
        assertNull(install())
        assertEquals(3, installed())
    }

    @Test
    fun unknownDartTypeClosesTheDialog() {
        // A dart_type of 9 is expected to finish the dialog as soon as it is set up.
        val intent = Intent(ctx, WidgetInstallingActivity::class.java).putExtra("dart_type", 9)
        assertTrue(Robolectric.buildActivity(WidgetInstallingActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun installBookkeeping() {
        seedPbConfig(emptyMap())
        // The saved scene is returned for the same widget type; a different type gets null.
        WidgetInstallHelper.saveInstallSource(WidgetType.TYPE_COMMERCIAL, "banner")
        assertEquals("banner", WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL)!!.scene)
        assertNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_FRIEND))
        // 20 s window unless configured
        val old = System.currentTimeMillis() - 30_000
        MMKVUtil.encodeString("install_source", """{"reqInstallTs":$old,"widgetType":$commercial,"scene":"s"}""")
        assertNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL))
        seedPbConfig(mapOf("quick_install_interval" to "60000"))
        assertEquals("s", WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL)!!.scene)
        // combined widgets: a battle request matches any type
        WidgetInstallHelper.saveInstallSource(WidgetType.TYPE_BATTLE_RECORD, "b")
        assertNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_FRIEND))
        seedPbConfig(mapOf("combine_widget" to "1"))
        assertEquals("b", WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_FRIEND)!!.scene)

        // versionName is set so that the recorded install version can be compared with it.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "1.2.3"
        val type = WidgetInternalType.TYPE_COMMERCIAL
        WidgetInstallHelper.clearInstallRecord(type)
        // markWidgetEnabled returns true only on the first call after clearInstallRecord; the
        // second call returns false and leaves the install time unchanged.
        assertTrue(WidgetInstallHelper.markWidgetEnabled(type))
        val firstTs = AppWidgetHelper.getWidgetInstallTime(type)
        assertFalse(WidgetInstallHelper.markWidgetEnabled(type))
        assertTrue(firstTs > 0 && firstTs == AppWidgetHelper.getWidgetInstallTime(type))
        assertEquals("1.2.3", WidgetInstallHelper.getWidgetInstallVersion(type))
        // With the stored version key removed, getWidgetInstallVersion returns the app version
        // with a leading minus, here -1.2.3.
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallVersionKey(type))
        assertEquals("-1.2.3", WidgetInstallHelper.getWidgetInstallVersion(type))
    }

    @Test
    fun launchRoutePinsOrRewritesTheGuideRoute() {
        seedPbConfig(emptyMap())
        pinAccepted(true)
        // The route carries the widget type, openId and env that the launch page is checked to
        // store.
        val route = "/add_widget_guide?type=2&openId=o7&env=0"
        // the launch page hands its intent on; a pin request ends it
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java, Intent().putExtra("init_router", route))
        // Creating SNSFlutterActivity with this route pins a widget and finishes the page. It also
        // saves the route under sns_info, the openId in UserMgr, and an install source for the
        // commercial type.
        assertTrue(page.create().get().isFinishing)
        assertEquals(1, installed())
        assertEquals(route, MMKVUtil.decodeString("sns_info"))
        assertEquals("o7", UserMgr.getInstance().openid)
        assertNotNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL))

        ShadowBuild.setBrand("vivo") // a guide device
        val guide = Intent().putExtra("init_router", route)
        // On this brand, handleIntent returns false and pins nothing. It inserts &needPerm=0 right
        // after the guide route's question mark and leaves any other route untouched, so the
        // widget count stays at 1.
        assertFalse(UniversalWidgetDispatcher.handleIntent(ctx, guide))
        assertEquals("/add_widget_guide?&needPerm=0&type=2&openId=o7&env=0", guide.getStringExtra("init_router"))
        val other = Intent().putExtra("init_router", "/home?type=2&openId=o7")
        assertFalse(UniversalWidgetDispatcher.handleIntent(ctx, other))
        assertEquals("/home?type=2&openId=o7", other.getStringExtra("init_router"))
        assertEquals(1, installed())
    }
}
