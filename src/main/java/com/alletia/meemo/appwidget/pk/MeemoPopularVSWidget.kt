/*
 * Renders each PK widget from its own reply; PkInfoReqService keeps one cached reply per widget
 * id, so two PK widgets can show different PKs. A system update starts an asynchronous fetch.
 * Empty broadcast content falls back to that widget's cache, and Gson parses it into PkInfoReply.
 * getRemoteViews shows the no-authorization view, the network-error view or the PK's status, type,
 * result and reward labels, then pushes the layout to AppWidgetManager.
 */
package com.alletia.meemo.appwidget.pk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.google.gson.Gson

/**
 * Provider of the popularity PK widget: the PK's status, type, result and reward status of its own
 * reply (one per widget id), a refresh button, and the no-auth / net-error states.
 */
class MeemoPopularVSWidget : BaseAppWidget<PkInfoReply>() {

    override fun onSystemUpdateReq(appWidgetId: Int) {
        PkInfoReqService().refreshDataAsync(context!!, appWidgetId, "update_widget_data", Bundle.EMPTY)
    }

    /**
     * The widget's cached reply when the broadcast brought none.
     */
    override fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String? {
        // Example: empty content for widget 7 with cached JSON for 7 returns that JSON; with no
        // cache it returns the original content unchanged.
        return if (content.isNullOrEmpty()) getCacheRsp(appWidgetId).ifEmpty { content } else content
    }

    override fun deserializeReply(content: String?): PkInfoReply? {
        return content?.let { Gson().fromJson(it, PkInfoReply::class.java) }
    }

    /**
     * A fresh service instance is enough, since the cache is keyed by widget id in MMKV and the
     * request flags live in the companion.
     */
    override fun getCacheRsp(appWidgetId: Int): String = PkInfoReqService().getCacheRsp(appWidgetId)

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? = WidgetCommonType.WidgetInternalType.TYPE_PK

    override fun getWidgetType(): WidgetCommonType.WidgetType? = null

    override fun getWidgetTypeStr(): String? = "pk"

    override fun getRemoteViews(
        context: Context, noAuth: Boolean, appWidgetId: Int, rsp: PkInfoReply?,
        showLoadingState: Boolean, from: String?
    ): RemoteViews {
        val type = WidgetCommonType.WidgetInternalType.TYPE_PK
        val views = RemoteViews(context.packageName, R.layout.widget_pk_vs)
        // Authorized, no reply and not loading shows the error; while loading, no state view is
        // visible.
        val netError = !noAuth && rsp == null && !showLoadingState
        views.setViewVisibility(R.id.no_auth_view, if (noAuth) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.net_error_view, if (netError) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.pk_vs_content, if (noAuth || rsp == null) View.GONE else View.VISIBLE)
        NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, appWidgetId, views, netError, noAuth, type)
        AppWidgetHelper.bindRefreshEvent(context, appWidgetId, views, type, false, showLoadingState)
        if (!noAuth && rsp != null) {
            val res = context.resources
            // Each label array is indexed by the enum's ordinal; a missing value shows the first (empty) label.
            views.setTextViewText(R.id.pk_vs_status, res.getStringArray(R.array.pk_status)[rsp.status?.ordinal ?: 0])
            // E.g. a type whose ordinal is 2 takes the third entry of pk_type; status, result and
            // reward follow the same rule.
            views.setTextViewText(R.id.pk_vs_type, res.getStringArray(R.array.pk_type)[rsp.type?.ordinal ?: 0])
            views.setTextViewText(R.id.pk_vs_result, res.getStringArray(R.array.pk_result)[rsp.result?.ordinal ?: 0])
            views.setTextViewText(
                R.id.pk_vs_reward, res.getStringArray(R.array.pk_reward_status)[rsp.rewardStatus?.ordinal ?: 0]
            )
            // The click target is built by getFinalJumpUri from the config's default jump and the
            // reply's stat cookie.
            val uri = AppWidgetHelper.getFinalJumpUri(rsp.config?.defaultJump, rsp.statCookie, null)
            AppWidgetHelper.bindOnClick(context, views, R.id.pk_vs_content, appWidgetId, uri)
        }
        // The views are pushed here and also returned to the caller.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        return views
    }
}
