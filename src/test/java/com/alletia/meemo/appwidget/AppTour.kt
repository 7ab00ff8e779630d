/*
 * Drives the whole app once under Robolectric with native graphics. It waits for the startup
 * config and update checks against a local server, logs in, opens the SNS page, the loading screen
 * and the two widget dialogs, and then adds each home-screen widget. Each screen or widget view is
 * laid out at a fixed dp size and drawn over a dark gray bitmap. The bitmap is written as a PNG,
 * and the view's visible texts and image names are printed. The server's address is published as
 * the meemo.base_url system property in @BeforeClass, before the test runs.
 */
package com.alletia.meemo.appwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.LoadingActivity
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.battle.MeemoBattleWidget
import com.alletia.meemo.appwidget.calendar.ActivityCalendarWidget
import com.alletia.meemo.appwidget.commercial.CommercialWidget
import com.alletia.meemo.appwidget.dialog.WidgetGuideDialogActivity
import com.alletia.meemo.appwidget.dialog.WidgetInstallingActivity
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import server.StubServer
import java.io.File
import java.util.Calendar

/**
 * The README's start command: starts the app (its manifest Application, against the stand-in server),
 * opens each screen and adds each widget, saves a PNG of each under target/tour and prints what each shows.
 * Run with `mvn -B -q test -Dtest=AppTour`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MeemoApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTour {
    companion object {
        private lateinit var server: StubServer
        /**
         * A relative path under the working directory, created in startServer.
         */
        private val out = File("target/tour")

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Port 0 lets the server pick a free port, so baseUrl() is read only after the start.
            server = StubServer.start(0)
            System.setProperty("meemo.base_url", server.baseUrl())
            out.mkdirs()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    /**
     * The number of pixels per dp; save multiplies by it, so 400 dp at density 2.0 gives 800
     * pixels.
     */
    private val density get() = ctx.resources.displayMetrics.density

    /**
     * Walks the tree depth first, in child order. An invisible or gone view drops its whole
     * subtree, and blank texts are left out. An ImageView with a drawable becomes its resource
     * entry name, and any other leaf gives nothing.
     */
    private fun shows(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() }?.let { "\"$it\"" })
        v is ImageView && v.drawable != null -> listOf("[image ${resName(v.id)}]")
        v is ViewGroup -> (0 until v.childCount).flatMap { shows(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Views with no id, or ids the resources can't name, give an empty name instead of throwing.
     */
    private fun resName(id: Int) = if (id == View.NO_ID) "" else runCatching { ctx.resources.getResourceEntryName(id) }.getOrDefault("")

    private fun save(name: String, view: View, widthDp: Int, heightDp: Int) {
        val w = (widthDp * density).toInt()
        val h = (heightDp * density).toInt()
        // EXACTLY specs force the given size whatever the view's own layout params are, so the PNG
        // is exactly w by h pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The dark gray fill shows wherever the view draws nothing.
        Canvas(bitmap).apply { drawColor(Color.DKGRAY) }.also { view.draw(it) }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name.png shows: " + shows(view).joinToString(", "))
    }

    private fun screen(name: String, activity: Activity) = save(name, activity.window.decorView, 400, 800)

    private fun widget(name: String, provider: Class<*>, widthDp: Int, heightDp: Int, ready: (View) -> Boolean) {
        val id = install(provider)
        // The update broadcast is sent to the provider class itself and carries only this widget's
        // id.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val views = shadowOf(AppWidgetManager.getInstance(ctx))
        // The provider fills its views asynchronously, so this polls until the rendered view
        // exists and passes ready; a null view counts as not ready.
        waitUntil { views.getViewFor(id)?.let(ready) == true }
        save(name, views.getViewFor(id), widthDp, heightDp)
    }

    /**
     * A readiness check that passes once the TextView exists and shows non-empty text.
     */
    private fun hasText(viewId: Int): (View) -> Boolean =
        { v -> v.findViewById<TextView>(viewId)?.text?.isNotEmpty() == true }

    @Test
    fun tour() {
        // The Lua update check is skipped in its quiet hours (0-7).
        waitUntil { server.count("config/clientkv") > 0 && server.count("config/client_version_update") > 0 &&
            (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 7 || server.count("config/widget_version_update") > 0) }
        println("start: config fetched, patch check ${server.count("config/client_version_update")}, " +
                "Lua update check ${server.count("config/widget_version_update")}")
        login()
        deliverToNamedProviderOnly()

        val launch = Intent(ctx, SNSFlutterActivity::class.java).putExtra("init_router", "/home")
        screen("01_sns_page", Robolectric.buildActivity(SNSFlutterActivity::class.java, launch).setup().get())

        // Gives the root filesystem non-zero block counts before the engine resources are loaded.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000)
        EngineResMgr.instance.loadEngineRes(ctx, { code, _, _ -> println("engine resources loaded: code $code") }, false)
        // The loading activity is built from the intent that loadEngineRes just started, taken
        // from the shadow's started-activity queue.
        val loading = Robolectric.buildActivity(LoadingActivity::class.java, shadowOf(ctx).nextStartedActivity).setup().get()
        screen("02_loading", loading)


        WidgetInstallingActivity.launchLoadingDialog(ctx, 0)
        // Same pattern as above: launchLoadingDialog starts the activity, and the test builds it
        // from that intent.
        val installing = Robolectric.buildActivity(WidgetInstallingActivity::class.java, shadowOf(ctx).nextStartedActivity).setup().get()
        screen("03_installing_dialog", installing)

        val guide = Robolectric.buildActivity(WidgetGuideDialogActivity::class.java).setup().get()
        // The guide background arrives asynchronously, so the screenshot waits for its drawable.
        waitUntil { guide.findViewById<ImageView>(R.id.guide_bg)?.drawable != null }
        screen("04_guide_dialog", guide)

        // The large widget in its three modes: smart (the stand-in config's), combined, independent.
        val largeBg: (View) -> Boolean = { v -> v.findViewById<ImageView>(R.id.iv_widget_friend_large_bg)?.drawable is BitmapDrawable }
        // largeBg waits for a BitmapDrawable in particular, not just any drawable.
        widget("11_large_smart", MeemoAppLargeWidget::class.java, 360, 170, largeBg)
        // combine_widget=1 selects the combined mode, and avatar_https=0 is seeded with every
        // mode.
        seedPbConfig(mapOf("combine_widget" to "1", "avatar_https" to "0"))
        widget("11_large_combined", MeemoAppLargeWidget::class.java, 360, 170, largeBg)
        // With only avatar_https seeded, this third run is the independent mode.
        seedPbConfig(mapOf("avatar_https" to "0"))
        widget("11_large_independent", MeemoAppLargeWidget::class.java, 360, 170, largeBg)
        // Each remaining widget waits on a different text view that its own reply fills.
        widget("12_battle", MeemoBattleWidget::class.java, 360, 170, hasText(R.id.rating_text))
        widget("13_commercial", CommercialWidget::class.java, 360, 170, hasText(R.id.commercial_player_name))
        widget("14_small_friend", MeemoAppSmallWidget::class.java, 170, 170, hasText(R.id.small_friend_count))
        widget("15_pk", MeemoPopularVSWidget::class.java, 170, 170, hasText(R.id.pk_vs_status))
        widget("16_calendar", ActivityCalendarWidget::class.java, 170, 170, hasText(R.id.activity_calendar_name))
    }
}
