/*
 * Shows a dialog-styled activity holding a guide image, sized to a fraction of the screen's
 * landscape dimensions and kept in immersive mode. launchDialog opens it from any context.
 * onCreate builds the window and then calls downloadBackground with the image view. The same
 * download path runs with a null view from preDownloadIfEnabled, which only fetches the image when
 * a remote config flag is on. The image address comes from remote config with a built-in default,
 * and each download outcome is reported with its elapsed time.
 */
package com.alletia.meemo.appwidget.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Widget 添加引导弹窗，显示引导图片
 */
class WidgetGuideDialogActivity : Activity() {

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them only briefly.
     * Errors are printed and ignored so the dialog still opens.
     */
    private fun hideSystemUi() {
        try {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (tx: Throwable) {
            tx.printStackTrace()
        }
    }

    private fun setDialogSize() {
        try {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            var w = metrics.widthPixels
            var h = metrics.heightPixels
            // 以横屏尺寸计算：宽取较长边
            if (w <= h) {
                // Swaps so that w holds the longer side, because the size is always computed for
                // landscape. Example: a 1080x2340 portrait display becomes w=2340, h=1080, then
                // 1825x972 after the scaling below.
                w = h.also { h = w }
            }
            w = (w * 0.78).toInt()
            h = (h * 0.9).toInt()
            TLog.d(TAG, "width: $w, height: $h")
            window.setLayout(w, h)
        } catch (tx: Throwable) {
            tx.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // requestWindowFeature must run before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            hideSystemUi()
            setContentView(R.layout.widget_guide_dialog_layout)
            // Sizing happens after the content is set, so the layout call applies to the inflated
            // window.
            setDialogSize()

            ReportUtil.reportEvent("pi", mapOf("name" to "guid_dialog"))

            // Outside taps do not dismiss the dialog; only the cancel button closes it.
            setFinishOnTouchOutside(false)
            findViewById<ImageView>(R.id.cancel_btn)?.setOnClickListener { view ->
                finish()
                ReportUtil.reportEvent("ei", mapOf("name" to "guid_dialog",
                        "scence" to "close"))
            }
            // If guide_bg is not found, the view is null and the call behaves like a pre-download:
            // nothing is displayed and the report is labelled "preDownload".
            downloadBackground(this, findViewById(R.id.guide_bg))
        } catch (tx: Throwable) {
            tx.printStackTrace()
            TLog.e(TAG, "", tx)
        }
    }

    override fun onPause() {
        super.onPause()
        TLog.d(TAG, "onPause")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    companion object {

        private const val TAG = "MatchConfigActivity"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this activity. Launch failures
         * are logged, not thrown.
         */
        fun launchDialog(context: Context) {
            try {
                val intent = Intent(context, WidgetGuideDialogActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (tx: Throwable) {
                tx.printStackTrace()
                TLog.e(TAG, "launchFailedDialog", tx)
            }
        }

        /**
         * view 为 null 时只做预下载
         */
        private fun downloadBackground(context: Context, view: ImageView?) {
            try {
                val guideUrl = getGuideImageUrl()
                val startTime = System.currentTimeMillis()
                val type = if (view == null) "preDownload" else "show"
                CloudInfinite.downloadBgAsync(
                    context,
                    guideUrl,
                    null,
                    0,
                    0,
                    0,
                    WidgetImageFailedScene.FRIEND_BADGE,
                    null,
                    null,
                    bmpConsumer = object : CloudInfinite.BitmapConsumer {
                        override fun accept(bitmap: Bitmap) {
                            // The view may be null in the pre-download case, so the bitmap is
                            // simply dropped.
                            view?.setImageBitmap(bitmap)
                            reportImageResult(true, startTime, type, guideUrl)
                        }
                    },
                    imageUpdateListener = object : CloudInfinite.ImageUpdateListener {
                        override fun shouldUpdate(bitmap: Bitmap) = true
                        override fun onFailed() = reportImageResult(false, startTime, type, guideUrl)
                    }
                )
            } catch (tx: Throwable) {
                tx.printStackTrace()
                TLog.e(TAG, "", tx)
            }
        }

        /**
         * Duration is the milliseconds from startTime to the callback. The result is sent as the
         * string "true" or "false" under "code".
         */
        private fun reportImageResult(result: Boolean, startTime: Long, type: String, url: String) {
            val duration = System.currentTimeMillis() - startTime
            ReportUtil.reportEvent("ei", mapOf("name" to "guid_dialog_img",
                    "scence" to type,
                    "duration" to duration.toString(),
                    "code" to result.toString(),
                    "extra" to url)
            )
        }

        fun getGuideImageUrl(): String {
            val imgUrl = "https://images.example/app_widget/widget_guide_large.webp"
            // The remote config key widget_guide_url overrides the built-in default.
            return PBConfigMgr.getInstance().optString("widget_guide_url", imgUrl)
        }

        fun preDownloadIfEnabled(context: Context) {
            val enable = PBConfigMgr.getInstance()
                .optBool("pre_download_widget_guide_image", false)
            if (enable) {
                downloadBackground(context, null)
            }
        }
    }

}
