package com.alletia.meemo.appwidget.util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.ctx
import com.alletia.meemo.appwidget.dialog.WidgetGuideDialogActivity
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity
import com.alletia.meemo.appwidget.startServer
import com.alletia.meemo.appwidget.waitUntil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetInstallTest {

    private val server = startServer(emptyMap())
    private val commercial = WidgetType.TYPE_COMMERCIAL.ordinal

    @After
    fun stop() = server.stop()

    private fun reported(code: String) = waitUntil {
        server.requests().any { it.path == "report/event" && it.body.contains("\"code\":\"$code\"") }
    }

    private fun installed() =
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, CommercialWidget::class.java)).size

    private fun install(pinAccepted: Boolean): WidgetInstallingActivity? {
        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(pinAccepted)
        WidgetInstallHelper.installWidget(ctx, CommercialWidget::class.java, commercial)
        val started = shadowOf(ctx).nextStartedActivity ?: return null
        assertEquals(WidgetInstallingActivity::class.java.name, started.component!!.className)
        assertEquals(commercial, started.getIntExtra("dart_type", -1))
        return Robolectric.buildActivity(WidgetInstallingActivity::class.java, started).setup().get()
    }

    private fun timeoutGuide(): Intent {
        val dialog = install(pinAccepted = false)!!
        waitUntil { dialog.isFinishing }
        reported("detect_timeout")
        return shadowOf(ctx).nextStartedActivity
    }

    @Test
    fun installWidgetUsesTheDialogOrThePinRequest() {
        seedPbConfig(mapOf("max_check_times" to "3"))
        assertEquals(WidgetGuideDialogActivity::class.java.name, timeoutGuide().component!!.className)
        seedPbConfig(mapOf("max_check_times" to "3", "widget_fail_flutter_guide" to "1"))
        val web = timeoutGuide()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.dataString!!, web.dataString!!.startsWith("igamesdk://meemo/add_widget_web?url="))
        assertTrue(web.dataString!!.endsWith("&osType=1&brand=robolectric&osVer=35&widgetType=$commercial"))

        seedPbConfig(emptyMap())
        val dialog = install(pinAccepted = true)!!
        assertEquals(1, installed())
        waitUntil { dialog.isFinishing }
        reported("detect_installed")

        seedPbConfig(mapOf("detect_widget_install_failure" to "0"))
        assertNull(install(pinAccepted = true))
        assertEquals(2, installed())
        reported("install_via_pin")
        seedPbConfig(mapOf("min_support_version" to "99"))
        assertNull(install(pinAccepted = true))
        assertEquals(3, installed())
    }

    @Test
    fun unknownDartTypeClosesTheDialog() {
        val intent = Intent(ctx, WidgetInstallingActivity::class.java).putExtra("dart_type", 9)
        val dialog = Robolectric.buildActivity(WidgetInstallingActivity::class.java, intent).setup().get()
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun installBookkeeping() {
        seedPbConfig(emptyMap())
        WidgetInstallHelper.saveInstallSource(WidgetType.TYPE_COMMERCIAL, "banner")
        assertEquals("banner", WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL)!!.scene)
        assertNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_FRIEND))
        // the window: 20 s unless configured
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

        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionName = "1.2.3"
        val type = WidgetInternalType.TYPE_COMMERCIAL
        WidgetInstallHelper.clearInstallRecord(type)
        assertTrue(WidgetInstallHelper.markWidgetEnabled(type))
        val firstTs = AppWidgetHelper.getWidgetInstallTime(type)
        assertTrue(firstTs > 0)
        assertFalse(WidgetInstallHelper.markWidgetEnabled(type))
        assertEquals(firstTs, AppWidgetHelper.getWidgetInstallTime(type))
        assertEquals("1.2.3", WidgetInstallHelper.getWidgetInstallVersion(type))
        // installed before versions were recorded
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallVersionKey(type))
        assertEquals("-1.2.3", WidgetInstallHelper.getWidgetInstallVersion(type))
    }
}
