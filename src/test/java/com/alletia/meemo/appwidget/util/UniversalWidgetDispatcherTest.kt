package com.alletia.meemo.appwidget.util

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetType
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.ctx
import com.alletia.meemo.appwidget.startServer
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UniversalWidgetDispatcherTest {

    private val route = "/add_widget_guide?type=2&openId=o7&uid=7&env=0&scene=banner"
    private fun launch(r: String) = Intent().putExtra("init_router", r)
    private fun installed() =
        AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, CommercialWidget::class.java)).size

    @Test
    fun handleIntentPinsOrRewritesTheGuideRoute() {
        val server = startServer(emptyMap())
        seedPbConfig(emptyMap())
        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(true)
        MMKVUtil.remove("install_source")

        // the launch page hands its intent on: a pin request ends it
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java, launch(route)).create().get()
        assertTrue(page.isFinishing)
        assertEquals(1, installed())
        assertEquals(route, MMKVUtil.decodeString("sns_info"))
        assertEquals("o7", UserMgr.getInstance().openid)
        // one install_source record, read by WidgetInstallHelper
        assertNotNull(WidgetInstallHelper.getQuickInstallReqInfo(WidgetType.TYPE_COMMERCIAL))

        // a guide device gets the guide route instead
        ShadowBuild.setBrand("vivo")
        val intent = launch(route)
        assertFalse(UniversalWidgetDispatcher.handleIntent(ctx, intent))
        assertEquals(
            "/add_widget_guide?&needPerm=0&type=2&openId=o7&uid=7&env=0&scene=banner",
            intent.getStringExtra("init_router")
        )
        assertEquals(1, installed())

        val other = launch("/home?type=2&openId=o7")
        assertFalse(UniversalWidgetDispatcher.handleIntent(ctx, other))
        assertEquals("/home?type=2&openId=o7", other.getStringExtra("init_router"))
        server.stop()
    }
}
