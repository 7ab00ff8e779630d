/*
 * Drives CloudInfinite against a local HTTP server under Robolectric. It covers an asynchronous
 * widget bitmap load, a scaled synchronous fetch, a concurrent batch with one failing url, the
 * once-a-day failure report, and the disk-cache probe. The server's recorded requests are how the
 * test counts both failure reports and image downloads.
 */
package com.alletia.avif

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.*
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.utils.config.seedPbConfig
import com.bumptech.glide.Glide
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CloudInfiniteTest {
    @Test
    fun loadsLoopbackImagesAndReportsAFailedUrlOncePerDay() {
        // A 16x16 solid red PNG, so one red pixel confirms a load, and an 8x8 request shows
        // whether scaling happened.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = startServer(mapOf("files/a.png" to png, "files/b.png" to png))
        seedPbConfig(mapOf("avatar_https" to "0"))
        val url = server.baseUrl() + "/files/a.png"
        val missing = server.baseUrl() + "/files/missing.png"
        val scene = WidgetImageFailedScene.BATTLE_BG
        val id = install(CommercialWidget::class.java)

        val views = RemoteViews(ctx.packageName, R.layout.widget_friend_list_item)
        AppWidgetHelper.latestViews[id] = views
        CloudInfinite.downloadBgAsync(ctx, url, views, 0, R.id.iv_friend_avatar, id, scene)
        // The download is asynchronous, so the test polls until the widget view held by the shadow
        // AppWidgetManager shows a red bitmap.
        waitUntil {
            val view = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)
            val image = view?.findViewById<ImageView>(R.id.iv_friend_avatar)?.drawable as? BitmapDrawable
            image?.bitmap?.getPixel(0, 0) == Color.RED
        }

        var bitmap: Bitmap? = null
        offMain { bitmap = CloudInfinite.syncGetBitmapV2(ctx, url, 8, 8, scene = scene) }
        // A width of 8 rather than 16 proves the bitmap was sized to the requested 8x8.
        assertEquals(8, bitmap!!.width)

        var results: Map<Int, Bitmap?>? = null
        val tasks = listOf(
            CloudInfinite.ImageDownloadTask(url, R.id.iv_online_friend_1, 8, 8),
            CloudInfinite.ImageDownloadTask(missing, R.id.iv_online_friend_2, 8, 8)
        )
        CloudInfinite.syncConcurrentDownload(ctx, tasks) { results = it }
        waitUntil { results != null }
        // Results are keyed by view id: the good url yields a bitmap, and the missing url yields a
        // null entry instead of failing the whole batch.
        assertNotNull(results!![R.id.iv_online_friend_1])
        assertNull(results!![R.id.iv_online_friend_2])

        // The missing url fails again the same day: still one report; another url reports once.
        offMain { CloudInfinite.syncGetBitmapV2(ctx, missing, 8, 8, scene = scene) }
        // Appending "?2" makes a distinct url, so its failure gets its own report.
        offMain { CloudInfinite.syncGetBitmapV2(ctx, "$missing?2", 8, 8, scene = scene) }
        fun reports(u: String) = server.requests().count {
            // A report is matched by its event name and by the failing url in the body's "extra"
            // field.
            it.path == "report/event" && it.body.contains("widget_icon_failed") && it.body.contains("\"extra\":\"$u\"")
        }
        // The test waits for the newer url's report, then sleeps so that any late duplicate for
        // the missing url would have arrived before counting.
        waitUntil { reports("$missing?2") == 1 }
        Thread.sleep(300)
        assertEquals(1, reports(missing))

        // hasDiskCache answers from the disk cache alone: a url not cached yet is not downloaded.
        val other = server.baseUrl() + "/files/b.png"
        var cached: Boolean? = null
        offMain { cached = CloudInfinite.hasDiskCache(ctx, other) }
        assertEquals(false, cached)
        assertTrue(server.requests().none { it.path == "files/b.png" })
        // downloadOnly fetches b.png into Glide's disk cache, after which hasDiskCache must answer
        // true.
        offMain { Glide.with(ctx).downloadOnly().load(other).submit().get(); cached = CloudInfinite.hasDiskCache(ctx, other) }
        assertEquals(true, cached)
        server.stop()
    }
}
