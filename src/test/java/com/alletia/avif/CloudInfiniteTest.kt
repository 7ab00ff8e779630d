package com.alletia.avif

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetTestSupport
import com.alletia.meemo.appwidget.WidgetTestSupport.ctx
import com.alletia.meemo.appwidget.WidgetTestSupport.offMain
import com.alletia.meemo.appwidget.WidgetTestSupport.waitUntil
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudInfiniteTest {
    private lateinit var server: StubServer

    @After
    fun tearDown() = server.stop()

    @Test
    fun loadsLoopbackImagesAndReportsAFailedUrlOncePerDay() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server = WidgetTestSupport.startServer(mapOf("files/a.png" to png))
        seedPbConfig(mapOf("avatar_https" to "0"))
        val url = server.baseUrl() + "/files/a.png"
        val missing = server.baseUrl() + "/files/missing.png"
        val id = WidgetTestSupport.install(CommercialWidget::class.java)

        // Into the widget's RemoteViews.
        val views = RemoteViews(ctx.packageName, R.layout.widget_friend_list_item)
        CloudInfinite.downloadBgAsync(ctx, url, views, 0, R.id.iv_friend_avatar, id, WidgetImageFailedScene.FRIEND_BG)
        waitUntil {
            val image = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)?.findViewById<ImageView>(R.id.iv_friend_avatar)
            (image?.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED
        }

        var bitmap: Bitmap? = null
        offMain { bitmap = CloudInfinite.syncGetBitmapV2(ctx, url, 8, 8, scene = WidgetImageFailedScene.BATTLE_BG) }
        assertEquals(8, bitmap!!.width)

        var results: Map<Int, Bitmap?>? = null
        val tasks = listOf(CloudInfinite.ImageDownloadTask(url, R.id.iv_online_friend_1, 8, 8),
            CloudInfinite.ImageDownloadTask(missing, R.id.iv_online_friend_2, 8, 8))
        CloudInfinite.syncConcurrentDownload(ctx, tasks) { results = it }
        waitUntil { results != null }
        assertNotNull(results!![R.id.iv_online_friend_1])
        assertNull(results!![R.id.iv_online_friend_2])

        // The missing url failed again the same day: still one report; another url reports once.
        offMain { CloudInfinite.syncGetBitmapV2(ctx, missing, 8, 8, scene = WidgetImageFailedScene.BATTLE_BG) }
        offMain { CloudInfinite.syncGetBitmapV2(ctx, "$missing?2", 8, 8, scene = WidgetImageFailedScene.BATTLE_BG) }
        fun reports(u: String) = server.requests().count {
            it.path == "report/event" && it.body.contains("widget_icon_failed") && it.body.contains("\"extra\":\"$u\"")
        }
        waitUntil { reports("$missing?2") == 1 }
        Thread.sleep(300)
        assertEquals(1, reports(missing))
    }
}
