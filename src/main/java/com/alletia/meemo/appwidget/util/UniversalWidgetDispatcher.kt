/*
 * Decides whether an incoming Intent asks to install a widget and acts on it. handleIntent checks
 * a config switch and that the "init_router" extra parses to a URI whose path is
 * "/add_widget_guide". It then hands off to handleWidgetInstall, which resolves the widget type
 * and scene, stores the request and reports an event. Finally it either pins the widget directly
 * and returns true, or rewrites "init_router" to a guide route and returns false.
 * recordInstallSourceInfo and findQuickInstallTs share the "install_source" preference: the first
 * stores the last request's type and time as JSON, and the second reads it back.
 */
package com.alletia.meemo.appwidget.util

import guide.WidgetGuideHelper
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.Keep
import com.google.gson.Gson
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.SpHelper
import com.alletia.meemo.utils.UriParser
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportManager
import kotlin.math.abs
import logging.Logger

object UniversalWidgetDispatcher {

    private const val TAG = "WidgetDispatcher"

    /**
     * Returns true only when the widget was pinned directly. False means the caller should carry
     * on with the intent, whose "init_router" may have been rewritten. Any throwable is logged and
     * also yields false.
     */
    fun handleIntent(context: Context, intent: Intent): Boolean {
        try {
            // The flag defaults to true, so the universal path runs unless the config turns it
            // off.
            val useUniversalApi = PBConfigMgr.getInstance().optBool("universal_widget_api", true)
            if (!useUniversalApi) {
                Logger.debug(TAG, "use old widget api")
                return false
            }
            val initRoute = intent.getStringExtra("init_router")
            // A missing extra is passed on as an empty string rather than null.
            val installIntentUri = parseWidgetGuideUri(initRoute ?: "")
            if (installIntentUri == null) {
                Logger.warn(TAG, "not widget install request")
                return false
            }
            Logger.debug(TAG, "processWidgetGuide: $initRoute")
            return handleWidgetInstall(context, intent)
        } catch (e: Throwable) {
            Logger.error(TAG, "isWidgetInstallRequest e:$e")
        }
        return false
    }

    private fun handleWidgetInstall(context: Context, intent: Intent): Boolean {
        try {
            val initRoute: String? = intent.getStringExtra("init_router")
            // -1 marks a missing extra and triggers parsing the type from the route.
            var widgetType: Int = intent.getIntExtra("game_req_widget_type", -1)
            if (widgetType == -1) {
                Logger.warn(TAG, "widgetType is $widgetType, parse form initialRoute: $initRoute")
                try {
                    // "0" is passed as the fallback for a missing "type". A non-numeric value
                    // throws, is logged, and leaves -1, so "type=abc" ends up as the friend type
                    // below.
                    widgetType = UriParser.getQueryParam(initRoute ?: "", "type", "0").toInt()
                } catch (e: Exception) {
                    Logger.error(TAG, "parse widgetType error: ${e.message} \ninitialRoute: $initRoute")
                }
            }
            if (widgetType == -1) {
                // 未取到类型时保底使用好友微件
                widgetType = WidgetCommonType.WidgetType.TYPE_FRIEND.ordinal
            }

            // 依次从 extra、scene、game_scene 取场景参数
            var scene: String = intent.getStringExtra("scence") ?: ""
            if (scene.isEmpty()) {
                scene = UriParser.getQueryParam(initRoute ?: "", "scene")
            }
            if (scene.isEmpty()) {
                scene = UriParser.getQueryParam(initRoute ?: "", "game_scene")
            }
            // Recorded before branching, so every request that reaches this point overwrites the
            // stored type and timestamp, whether it is later pinned or rerouted.
            recordInstallSourceInfo(widgetType)
            val saveUserInfo = PBConfigMgr.getInstance().optBool("no_event", true)
            Logger.debug(TAG, "saveUserInfo:$saveUserInfo scene:$scene")
            if (initRoute?.contains("env=0") == true) {
                Logger.debug(TAG, " final widgetType:$widgetType initRouter:$initRoute")
            }
            // User info is saved only when "no_event" is on (its default is true) and the route
            // contains "openid", compared case-insensitively.
            if (saveUserInfo && initRoute != null && initRoute.contains("openid", true)) {
                WidgetGuideHelper.saveUserInfo(context, initRoute)
            }
            val dartAppType = AppWidgetHelper.getDartAppType(widgetType)
            val widgetClass = AppWidgetHelper.getWidgetClass(dartAppType)
            // True if the device supports the guide or needs pin permission; it is reported as
            // "channel".
            val installable = DeviceUtils.isWidgetGuideSupported() || DeviceUtils.needRequestPermForPinWidget(context)
            ReportManager.reportEvent(
                "ei",  mutableMapOf(
                    "name" to "game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene,
                    "channel" to installable.toString()
                )
            )
            // This applies on API 26 and above when the guide is unsupported. If pin permission is
            // needed, the route is rewritten to the guide page and false is returned; otherwise
            // the widget is pinned and true is returned. A null widget class makes the !! throw,
            // and the outer catch turns that into false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DeviceUtils.isWidgetGuideSupported()) {
                val needPermGuide = DeviceUtils.needRequestPermForPinWidget(context)
                if (needPermGuide) {
                    // init_router 设置为打开引导页
                    val userInfoQuery = WidgetGuideHelper.parseRoute(initRoute)
                    val finalInitRoute = WidgetGuideHelper.buildInitRoute(userInfoQuery, dartAppType, false)
                    Logger.debug(TAG, "needPermGuide finalInitRoute:$finalInitRoute")
                    intent.putExtra("init_router", finalInitRoute)
                    return false
                } else {
                    AppWidgetHelper.pinAppWidget(context, widgetClass!!, dartAppType)
                    return true
                }
            }
            // Reached on guide-supported devices or below API 26: the rewritten route stays in the
            // intent and false lets the caller open it.
            val userInfoQuery = WidgetGuideHelper.parseRoute(initRoute)
            val finalInitRoute = WidgetGuideHelper.buildInitRoute(userInfoQuery, dartAppType, false)
            Logger.debug(TAG, "Cur device in whitelist, finalInitRoute:$finalInitRoute")
            intent.putExtra("init_router", finalInitRoute)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.exception(TAG, "", e)
        }
        return false
    }

    /**
     * Returns the parsed URI only when its path is exactly "/add_widget_guide". An unparseable
     * route or any other path yields null; "type" is only logged here.
     */
    private fun parseWidgetGuideUri(initRoute: String): Uri? {
        val installIntentUri = UriParser.parseUri(initRoute)
        if (installIntentUri == null) {
            return null
        }
        val path = installIntentUri.path
        val type = installIntentUri.getQueryParameter("type")
        Logger.info(TAG, "isWidgetInstallRequest path:$path type:$type")
        return if (path == "/add_widget_guide") {
            installIntentUri
        } else {
            null
        }
    }

    @Keep
    class WidgetInstallReqInfo {
        var widgetType: Int = 0
        var reqInstallTs: Long = 0
    }

    /**
     * Overwrites a single stored record, so only the latest request is remembered; failures are
     * logged and ignored.
     */
    fun recordInstallSourceInfo(widgetType: Int) {
        try {
            val reqInfo = WidgetInstallReqInfo()
            reqInfo.widgetType = widgetType
            reqInfo.reqInstallTs = System.currentTimeMillis()
            val json = Gson().toJson(reqInfo)
            SpHelper.putString(
                "install_source",
                json
            )
            Logger.debug(TAG, "recordInstallSourceInfo: $json")
        } catch (e: Exception) {
            Logger.error(TAG, "writeInstallSourceInfo e:$e")
        }
    }

    /**
     * 若同类型微件在间隔内刚请求过安装，返回请求时间戳，否则返回 -1
     */
    fun findQuickInstallTs(widgetType: Int): Long {
        try {
            val json = SpHelper.getString(
                "install_source",
                ""
            )
            if (json.isEmpty()) {
                return -1
            }
            // Malformed JSON makes Gson throw, which the catch turns into -1.
            val reqInfo =
                Gson().fromJson(json, WidgetInstallReqInfo::class.java)
            val fromWidgetType = reqInfo.widgetType
            val reqInstallTs = reqInfo.reqInstallTs
            // The interval defaults to 10000 ms, and abs makes the window two-sided. With matching
            // types, a record written 4000 ms ago returns its timestamp, while one from 12000 ms
            // ago gives -1.
            val quickInstallInterval = PBConfigMgr.getInstance().optInt("quick_install_interval", 10000)
            if (fromWidgetType == widgetType
                && abs(System.currentTimeMillis() - reqInstallTs) < quickInstallInterval)
            {
                Logger.debug(TAG, "quick install, type: $fromWidgetType")
                return reqInstallTs
            }
            Logger.info(TAG, "param widgetType: ${widgetType}, store widgetType:$fromWidgetType ts: ${System.currentTimeMillis() - reqInstallTs} quickInstallInterval:$quickInstallInterval")
        } catch (e: Exception) {
            Logger.error(TAG, "isQuickInstall e:$e")
            return -1
        }
        return -1
    }
}
