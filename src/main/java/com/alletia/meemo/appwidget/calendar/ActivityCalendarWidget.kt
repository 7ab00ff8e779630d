/*
 * Renders the activity widget from a reply that arrives with the broadcast or, when none does,
 * from the user's cached reply. onSystemUpdateReq starts an asynchronous fetch through
 * ActivityWidgetReqService. fallbackDefaultContent swaps empty input for the cache, and
 * deserializeReply parses it with Gson. getRemoteViews then shows the no-authorization view, the
 * network-error view or the activity content, and pushes the layout to AppWidgetManager. The cache
 * key has no widget id in it, so every activity widget shows the same reply.
 */
package com.alletia.meemo.appwidget.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.google.gson.Gson

/**
 * Provider of the activity-calendar widget: the current activity's name (in its colour) and red
 * dot, a refresh button, and the no-auth / net-error states.
 */
class ActivityCalendarWidget : BaseAppWidget<ActivityWidgetReply>() {

    override fun onSystemUpdateReq(appWidgetId: Int) {
        // The !! throws if no context is set yet; the fetch is tagged "update_widget_data" and
        // carries no extras.
        ActivityWidgetReqService().refreshDataAsync(context!!, appWidgetId, "update_widget_data", Bundle.EMPTY)
    }

    /**
     * The cached reply when the broadcast brought none.
     */
    override fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String? {
        // Example: null content with an empty cache returns null, since ifEmpty hands back the
        // original content; any non-empty content wins over the cache.
        return if (content.isNullOrEmpty()) getCacheRsp(appWidgetId).ifEmpty { content } else content
    }

    override fun deserializeReply(content: String?): ActivityWidgetReply? {
        return content?.let { Gson().fromJson(it, ActivityWidgetReply::class.java) }
    }

    override fun getCacheRsp(appWidgetId: Int): String = ActivityWidgetReqService.internalGetRspCache()

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? =
        WidgetCommonType.WidgetInternalType.TYPE_ACTIVITY

    override fun getWidgetType(): WidgetCommonType.WidgetType? = null

    override fun getWidgetTypeStr(): String? = "activity_calendar"

    override fun getRemoteViews(
        context: Context, noAuth: Boolean, appWidgetId: Int, rsp: ActivityWidgetReply?,
        showLoadingState: Boolean, from: String?
    ): RemoteViews {
        val type = WidgetCommonType.WidgetInternalType.TYPE_ACTIVITY
        val views = RemoteViews(context.packageName, R.layout.widget_activity_calendar)
        // With noAuth=false, rsp=null and showLoadingState=true, all three state views are hidden
        // while loading.
        val netError = !noAuth && rsp == null && !showLoadingState
        views.setViewVisibility(R.id.no_auth_view, if (noAuth) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.net_error_view, if (netError) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.activity_calendar_content, if (noAuth || rsp == null) View.GONE else View.VISIBLE)
        NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, appWidgetId, views, netError, noAuth, type)
        AppWidgetHelper.bindRefreshEvent(context, appWidgetId, views, type, false, showLoadingState)
        if (!noAuth && rsp != null) {
            val activity = rsp.activity
            views.setTextViewText(R.id.activity_calendar_name, activity?.name ?: "")
            // The colour is applied only when parseColor yields one; otherwise the layout's colour
            // stays.
            ColorUtil.parseColor(activity?.nameColor ?: "")?.let {
                views.setTextColor(R.id.activity_calendar_name, it)
            }
            // Only a redDot of exactly 1 shows the dot; null or any other value hides it.
            views.setViewVisibility(
                R.id.activity_calendar_reddot, if (activity?.redDot == 1) View.VISIBLE else View.GONE
            )
            val uri = AppWidgetHelper.getFinalJumpUri(rsp.config?.defaultJump, rsp.statCookie, null)
            AppWidgetHelper.bindOnClick(context, views, R.id.activity_calendar_content, appWidgetId, uri)
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        return views
    }
}
