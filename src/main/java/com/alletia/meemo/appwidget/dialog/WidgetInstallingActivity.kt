/*
 * Shows a small dialog activity while a widget is being pinned, then watches for the widget to
 * appear. onCreate resolves the widget class from the dart_type extra, requests pinning on API 26
 * and above, and posts a dismiss timeout. Each onResume starts a polling chain in MyHandler every
 * 100 ms, carrying the check count in arg1. A detected widget finishes the page. If the count
 * passes maxCheckTimes, the page finishes and doFailProcedure opens either the native guide dialog
 * or a web guide. onPause cancels both messages and onDestroy clears the handler, so no timer
 * outlives the page.
 */
package com.alletia.meemo.appwidget.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.Window
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import java.net.URLEncoder

/**
 * 这个弹窗在 Widget 添加过程中显示，用于告知用户 Widget 正在安装中
 *
 * 本页会持续检测 widget 是否已添加：
 * 检测到则结束本页，超过检查次数上限仍未检测到则进入引导流程。
 */
class WidgetInstallingActivity : Activity() {
    /**
     * Stays null if dart_type maps to no widget; onCreate then finishes before any check is
     * posted. The handler dereferences it with !!.
     */
    private var widgetClass: Class<*>? = null
    private var dartType: Int = 0
    /**
     * Defaults here are replaced by remote config values in onCreate.
     */
    private var maxCheckTimes: Int = 8
    /**
     * Created during construction on the main thread, so messages are handled on the main looper.
     */
    private val handler: Handler = MyHandler()
    /**
     * Dismiss timeout in milliseconds, measured from onCreate.
     */
    private var maxDialogShowTime: Int = 2000

    private fun hideSystemUi() {
        try {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (tx: Throwable) {
            tx.printStackTrace()
        }
    }

    /**
     * Builds a VIEW intent restricted to this app's package. The query is joined with "&", so the
     * base URI must already carry a "?". When the config scheme flag is on, the configured value
     * is a plain web address wrapped as the encoded url parameter. Otherwise the configured value
     * is a complete scheme URI whose default wraps a fixed guide page.
     */
    private fun openWebPageGuide(context: Context, widgetType: Int) {
        try {
            val newIntent = Intent(Intent.ACTION_VIEW)
            val sdkVer = Build.VERSION.SDK_INT
            val params = "osType=1&brand=" + URLEncoder.encode(Build.BRAND) +
                    "&osVer=" + sdkVer +
                    "&widgetType=" + widgetType
            val config = PBConfigMgr.getInstance()
            if (config.optBool("widget_failure_config_scheme", false)) {
                val realUrl = config.optString(
                        "widget_install_failure_url", "https://www.game.example/club/guide")
                val configSchemeUrl = "igamesdk://meemo/web?url=" + URLEncoder.encode(realUrl)
                // The params are appended outside the encoded url value, so they become parameters
                // of the scheme URI, not of the wrapped page. Example: brand, osVer and widgetType
                // sit beside url=...
                newIntent.data = Uri.parse("$configSchemeUrl&$params")
                TLog.d(TAG, "openWebPageGuide: config url:${newIntent.data}")
            } else {
                val realUrl = "https://www.game.example/club/guide"
                val schemeUrl = "igamesdk://meemo/add_widget_web?url=" + URLEncoder.encode(realUrl)
                val configSchemeUrl = config.optString(
                        "widget_install_failure_url", schemeUrl)
                newIntent.data = Uri.parse("$configSchemeUrl&$params")
                TLog.d(TAG, "openWebPageGuide: configScheme:${newIntent.data}.")
            }
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            newIntent.setPackage(context.packageName)
            context.startActivity(newIntent)
        } catch (tx: Throwable) {
            TLog.e(TAG, "openWebPageGuide error", tx)
        }
    }

    /**
     * It is called right after finish(), so it only starts NEW_TASK activities that do not need
     * this page to stay alive. The Flutter guide flag defaults to false, so the native dialog is
     * the default path.
     */
    fun doFailProcedure(context: Context, widgetType: Int) {
        TLog.w(TAG, "doFailProcedure: start.")
        try {
            val config = PBConfigMgr.getInstance()
            val enableFlutterGuide = config.optBool("widget_fail_flutter_guide", false)
            if (!enableFlutterGuide) {
                WidgetGuideDialogActivity.launchDialog(context)
            } else {
                openWebPageGuide(context, widgetType)
            }
        } catch (tx: Throwable) {
            TLog.e(TAG, "doFailProcedure", tx)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            hideSystemUi()
            setContentView(R.layout.widget_installing_dialog_layout)

            // A missing extra gives 0, which getWidgetClass must map to a class or the page
            // closes.
            this.dartType = intent.getIntExtra("dart_type", 0)
            this.widgetClass = AppWidgetHelper.getWidgetClass(dartType)
            TLog.d(TAG, "onCreate dartType:$dartType widgetClass:$widgetClass")
            if (widgetClass == null) { finish(); return }
            // Below API 26 no pin request is made, but polling still runs on resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetHelper.pinAppWidget(this, widgetClass!!, dartType)
            }

            val config = PBConfigMgr.getInstance()
            maxCheckTimes = config.optInt("max_check_times", 8)
            maxDialogShowTime = config.optInt("max_dialog_show_time", 2000)
            // With defaults the check chain times out first. The fail path at arg1=9 runs about
            // 1000 ms after resume, before this 2000 ms dismiss.
            handler.sendEmptyMessageDelayed(MSG_WIDGET_DIALOG_DISMISS, maxDialogShowTime.toLong())
            ReportUtil.reportEvent("pi", mapOf("name" to "loading_dialog"))
            WidgetInstallHelper.reportInstallFlow("dialog_created", dartType)

            setFinishOnTouchOutside(false)
        } catch (tx: Throwable) {
            tx.printStackTrace()
            TLog.e(TAG, "", tx)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending message so no check or dismiss runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        TLog.d(TAG, "onPause, remove all timer checker")
        // Both timers are removed here. onResume re-posts only the check, starting again at
        // arg1=0, so the count resets after each pause and the dismiss timeout stops applying once
        // the page has paused.
        handler.removeMessages(MSG_WIDGET_DIALOG_DISMISS)
        handler.removeMessages(MSG_WIDGET_INSTALL_CHECK)
    }

    override fun onResume() {
        super.onResume()
        TLog.i(TAG, "onResume")
        // A fresh message has arg1=0, so the first check happens 100 ms after each resume.
        handler.sendEmptyMessageDelayed(MSG_WIDGET_INSTALL_CHECK, CHECK_INSTALLED_INTERVAL)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * 核心逻辑，每次检测逻辑规则：
     * 1. 如果新建已添加完成，这个activity会自己结束
     * 2. 如果未添加完成，则会触发下一次检测
     * 3. 如果到达了检查次数上限，且未检测到，则会触发失败流程
     */
    private inner class MyHandler : Handler() {
        /**
         * arg1 counts the checks already made. With maxCheckTimes=8, checks with arg1 0 through 8
         * reschedule. The check with arg1 9 is the tenth check; if the widget is still missing,
         * that check runs the fail path. Detection is tested before the limit, so a widget found
         * on the last check still counts as installed.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_WIDGET_INSTALL_CHECK -> {
                    val currentTimes = msg.arg1
                    if (AppWidgetHelper
                                    .hasAddedWidget(this@WidgetInstallingActivity, listOf(widgetClass!!))) {
                        TLog.d(TAG, "checkWidgetInstallation Widget installed $widgetClass .")
                        // Clears the pending dismiss so it cannot fire after this finish.
                        this.removeCallbacksAndMessages(null)
                        WidgetInstallHelper.reportInstallFlow("detect_installed",
                                dartType, "checkTime=$currentTimes")
                        finish()
                    } else if (currentTimes > maxCheckTimes) {
                        TLog.d(TAG, "reach max check time. but widget not installed.")
                        this.removeCallbacksAndMessages(null)
                        WidgetInstallHelper.reportInstallFlow("detect_timeout",
                                dartType, "maxTimes=$maxCheckTimes")
                        finish()
                        // The page finishes first; the guide then opens in a new task on top.
                        doFailProcedure(this@WidgetInstallingActivity, dartType)
                    } else {
                        TLog.d(TAG, "cur check cnt: $currentTimes, start next check")
                        val nextMsg = this.obtainMessage(MSG_WIDGET_INSTALL_CHECK)
                        nextMsg.arg1 = currentTimes + 1
                        this.sendMessageDelayed(nextMsg, CHECK_INSTALLED_INTERVAL)
                    }
                }
                MSG_WIDGET_DIALOG_DISMISS -> {
                    TLog.d(TAG, "MSG_WIDGET_DIALOG_DISMISS isFinishing:${isFinishing} isDestroyed:${isDestroyed}")
                    // Clears any pending check, so a dismiss by timeout closes the page without
                    // running the fail procedure.
                    this.removeCallbacksAndMessages(null)
                    if (!isFinishing && !isDestroyed) {
                        finish()
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "WidgetInstallingActivity"
        private const val MSG_WIDGET_INSTALL_CHECK = 1
        private const val MSG_WIDGET_DIALOG_DISMISS = 2
        /**
         * Delay in milliseconds between installation checks.
         */
        private const val CHECK_INSTALLED_INTERVAL = 100L

        fun launchLoadingDialog(context: Context, dartType: Int) {
            try {
                TLog.d(TAG, "launchLoadingDialog dartType: $dartType")
                val intent = Intent(context, WidgetInstallingActivity::class.java)
                // onCreate reads this extra to choose the widget class to pin and watch.
                intent.putExtra("dart_type", dartType)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (tx: Throwable) {
                TLog.e(TAG, "", tx)
            }
        }

        fun isDetectInstallFailureEnabled(): Boolean {
            // Reads the remote config flag and returns true when the flag is absent.
            return PBConfigMgr.getInstance().optBool("detect_widget_install_failure", true)
        }
    }
}
