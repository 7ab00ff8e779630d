/*
 * Renders the small friend widget from the small-friend reply or its cache. When the broadcast
 * content is empty, fallbackDefaultContent substitutes the cached reply, and deserializeReply
 * parses it with Gson. getRemoteViews shows the login view, the retry view or the content, and
 * binds text and a tap only when there is both a login and a reply.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.friend.SmallFriendReqService
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.google.gson.Gson

/**
 * Provider of the small 2x2 friend widget: the current activity's name and the number of friends of
 * the friend reply, a refresh button, and the no-auth / net-error states.
 */
class MeemoAppSmallWidget : BaseAppWidget<WidgetReply>() {

    /**
     * Refreshes the small-friend data for this widget; the !! throws when the provider has no
     * context.
     */
    override fun onSystemUpdateReq(appWidgetId: Int) {
        SmallFriendReqService().refreshDataAsync(context!!, appWidgetId, "update_widget_data", Bundle.EMPTY)
    }

    /**
     * The cached reply when the broadcast brought none.
     */
    override fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String? {
        // Example: null content with an empty cache returns null, since ifEmpty yields the
        // original content. A non-empty cache replaces empty content, and non-empty content always
        // wins.
        return if (content.isNullOrEmpty()) getCacheRsp(appWidgetId).ifEmpty { content } else content
    }

    override fun deserializeReply(content: String?): WidgetReply? {
        // Null content gives null. Malformed JSON makes Gson throw.
        return content?.let { Gson().fromJson(it, WidgetReply::class.java) }
    }

    /**
     * One cache for every small widget; appWidgetId does not select it.
     */
    override fun getCacheRsp(appWidgetId: Int): String = SmallFriendReqService.internalGetRspCache()

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? =
        WidgetCommonType.WidgetInternalType.TYPE_FRIEND_2x2

    override fun getWidgetType(): WidgetCommonType.WidgetType? = WidgetCommonType.WidgetType.TYPE_FRIEND

    override fun getWidgetTypeStr(): String? = "small_friend"

    override fun getRemoteViews(
        context: Context, noAuth: Boolean, appWidgetId: Int, rsp: WidgetReply?,
        showLoadingState: Boolean, from: String?
    ): RemoteViews {
        val type = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_2x2
        val views = RemoteViews(context.packageName, R.layout.widget_small_friend)
        // A missing reply counts as a net error only when not logged out and not loading.
        val netError = !noAuth && rsp == null && !showLoadingState
        views.setViewVisibility(R.id.no_auth_view, if (noAuth) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.net_error_view, if (netError) View.VISIBLE else View.GONE)
        // Unlike the large widget, the content is hidden whenever the reply is null, including
        // while loading.
        views.setViewVisibility(R.id.small_friend_content, if (noAuth || rsp == null) View.GONE else View.VISIBLE)
        NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, appWidgetId, views, netError, noAuth, type)
        // The trailing arguments keep the refresh button in step with the loading state.
        AppWidgetHelper.bindRefreshEvent(context, appWidgetId, views, type, false, showLoadingState)
        if (!noAuth && rsp != null) {
            views.setTextViewText(R.id.small_friend_activity_name, rsp.activity?.name ?: "")
            // The friend count is the list size, 0 when friends or its list is missing.
            views.setTextViewText(
                R.id.small_friend_count,
                context.getString(R.string.small_friend_count, rsp.friends?.list?.size ?: 0)
            )
            // The tap target comes from the reply's default jump and stat cookie; no extra query
            // parameters are added.
            val uri = AppWidgetHelper.getFinalJumpUri(rsp.config?.defaultJump, rsp.statCookie, null)
            AppWidgetHelper.bindOnClick(context, views, R.id.small_friend_content, appWidgetId, uri)
        }
        // Pushed to the widget here; the same views are returned.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        return views
    }
}
