package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.util.WidgetInstallHelper

/**
 * Template of the widget providers. An update broadcast from GameDataReqService carries the reply
 * JSON ("reply_data"), "from", "is_refresh_action", "sub_type" and "page_index"; a system update
 * carries none of them and asks the subclass to request data (onSystemUpdateReq), whose reply comes
 * back as such a broadcast. Each update is drawn by getRemoteViews from the reply (or the cache
 * fallbackDefaultContent gives), in the no-auth state when no sns_info is stored.
 */
abstract class BaseAppWidget<T : BaseWidgetReply> : AppWidgetProvider() {

    var context: Context? = null

    private var lastIntent: Intent? = null

    /**
     * The broadcast being handled.
     */
    fun getIntent(): Intent? = lastIntent

    abstract fun onSystemUpdateReq(appWidgetId: Int)

    /**
     * The content to draw when the broadcast brought content (or null/"").
     */
    abstract fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String?

    abstract fun deserializeReply(content: String?): T?

    abstract fun getCacheRsp(appWidgetId: Int): String

    abstract fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType?

    abstract fun getWidgetType(): WidgetCommonType.WidgetType?

    abstract fun getWidgetTypeStr(): String?

    /**
     * Draws one widget and returns its views.
     */
    abstract fun getRemoteViews(
        context: Context, noAuth: Boolean, appWidgetId: Int, rsp: T?,
        showLoadingState: Boolean, from: String?
    ): RemoteViews

    /**
     * Called after getRemoteViews with the views it returned.
     */
    open fun onBindRemoteViewEvent(
        noAuth: Boolean, showLoadingStatus: Boolean, remoteViews: RemoteViews, context: Context,
        appWidgetId: Int, isDarkMode: Boolean, from: String?
    ) {
    }

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        this.lastIntent = intent
        super.onReceive(context, intent)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        getWidgetInternalType()?.let { WidgetInstallHelper.markWidgetEnabled(it) }
        WidgetAlarmMgr.startRegisterJob(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        if (!AppWidgetHelper.hasAddedWidget(context)) {
            WidgetAlarmMgr.cancelAllWork(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val intent = lastIntent
        val replyData = intent?.getStringExtra("reply_data")
        val from = intent?.getStringExtra("from")
        val isRefreshAction = intent?.getBooleanExtra("is_refresh_action", false) ?: false
        TLog.d(
            TAG, "${getWidgetTypeStr()} onUpdate ids:${appWidgetIds.contentToString()} from:$from " +
                    "refresh:$isRefreshAction subType:${intent?.getStringExtra("sub_type")} " +
                    "page:${intent?.getIntExtra("page_index", -1)} data:${replyData?.length}"
        )
        for (appWidgetId in appWidgetIds) {
            try {
                if (from.isNullOrEmpty() && replyData == null) {
                    onSystemUpdateReq(appWidgetId)
                    continue
                }
                val noAuth = AuthUtil.getSnsInfo().isNullOrEmpty()
                val content = fallbackDefaultContent(replyData, appWidgetId, from)
                val rsp = try {
                    deserializeReply(content)
                } catch (t: Throwable) {
                    TLog.e(TAG, "${getWidgetTypeStr()} deserializeReply", t)
                    null
                }
                val views = getRemoteViews(context, noAuth, appWidgetId, rsp, isRefreshAction, from)
                AppWidgetHelper.latestViews[appWidgetId] = views
                onBindRemoteViewEvent(noAuth, isRefreshAction, views, context, appWidgetId, isDarkMode(context), from)
            } catch (t: Throwable) {
                TLog.e(TAG, "${getWidgetTypeStr()} update $appWidgetId", t)
            }
        }
    }

    private fun isDarkMode(context: Context): Boolean {
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    companion object {
        const val TAG = "BaseAppWidget"
    }
}
