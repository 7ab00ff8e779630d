/*
 * Renders the 4x2 widget from a reply whose class depends on the mode the strategy reports:
 * independent friend, combined friend and battle, or smart. The page type is stored only by
 * fallbackDefaultContent, from the intent. deserializeReply, getCacheRsp and getRemoteViews then
 * read that stored type. getRemoteViews picks the friend or battle layout, swaps the content for
 * the login or retry view, binds page switching only in combined or smart mode, and pushes the
 * views to AppWidgetManager itself before returning them.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.combine.CombineWidgetHelper
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.smartwidget.AccompanyWidgetReply
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper

/**
 * Provider of the large 4x2 widget. The mode (independent friend, combined friend+battle or smart) comes from
 * LargeWidgetModeStrategy, the tab (friend or battle page) from CombineWidgetHelper.getPageWidget.
 */
class MeemoAppLargeWidget : BaseAppWidget<BaseWidgetReply>() {

    // A new strategy on every use: the mode follows the config as it is now.
    private val strategy: LargeWidgetModeStrategy
        get() = LargeWidgetModeStrategy.Companion.create()

    /**
     * The friend page until fallbackDefaultContent sets it from the intent, so earlier callers see
     * the friend page.
     */
    private var curWidgetType = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2

    /**
     * Requests the page CombineWidgetHelper stored, not the intent's page. The !! throws when the
     * provider has no context.
     */
    override fun onSystemUpdateReq(appWidgetId: Int) {
        strategy.request(context!!, appWidgetId, "update_widget_data", CombineWidgetHelper.getStoredWidget())
    }

    override fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String? {
        curWidgetType = CombineWidgetHelper.getPageWidget(getIntent())
        // Null or empty content becomes the strategy's default for the stored page, which may
        // itself be null. Non-empty content passes unchanged.
        return if (content.isNullOrEmpty()) strategy.fallbackDefaultContent(curWidgetType) else content
    }

    override fun deserializeReply(content: String?): BaseWidgetReply? = strategy.deserializeReply(content, curWidgetType)

    /**
     * "" when the strategy has no default content for the page.
     */
    override fun getCacheRsp(appWidgetId: Int): String = strategy.fallbackDefaultContent(curWidgetType) ?: ""

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? =
        WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2

    override fun getWidgetType(): WidgetCommonType.WidgetType? = WidgetCommonType.WidgetType.TYPE_FRIEND

    /**
     * Taken from a fresh strategy, so the string can change when the config changes.
     */
    override fun getWidgetTypeStr(): String? = strategy.widgetTypeString

    override fun getRemoteViews(
        context: Context, noAuth: Boolean, appWidgetId: Int, rsp: BaseWidgetReply?,
        showLoadingState: Boolean, from: String?
    ): RemoteViews {
        val mode = strategy
        // The strategy may correct the page from the intent and reply; null keeps the stored page.
        // The correction is not written back to curWidgetType.
        val type = mode.tryFixCurWidgetType(getIntent(), rsp, curWidgetType) ?: curWidgetType
        CombineWidgetHelper.markDefaultWidgetView(type)
        // A WOW reply is drawn with the friend layout even when the page is not the friend page.
        val isWow = mode.isWowWidget(rsp, type)
        TLog.d(TAG, "${getWidgetTypeStr()} getRemoteViews $appWidgetId type:$type wow:$isWow noAuth:$noAuth from:$from")
        val views: RemoteViews
        val content: Int
        if (mode.isFriendWidget(rsp, type) || isWow) {
            // In smart mode the reply carries the friend and WOW content as parts.
            val reply = if (rsp is AccompanyWidgetReply) (if (isWow) rsp.wowwidget else rsp.widget) else rsp as? WidgetReply
            val isLeisure = mode.isLeisureMode(rsp)
            views = RemoteViews(context.packageName, R.layout.widget_large_friend)
            content = R.id.c_friend_bg_container
            CombineWidgetHelper.bindFriendWidget(
                context, appWidgetId, reply, showLoadingState, views, isLeisure, mode.isWelcomeMode(rsp),
                getIntent()?.extras
            )
            CombineWidgetHelper.setUpFriendWidgetLayoutDirection(views, mode.enableCombineWidget, isLeisure)
        } else {
            views = RemoteViews(context.packageName, R.layout.widget_large_battle)
            content = R.id.battle_bg_layout
            // A smart reply's battle part is brwidget. Any other reply, including a friend reply,
            // is passed through as it is.
            val reply = if (rsp is AccompanyWidgetReply) rsp.brwidget else rsp
            CombineWidgetHelper.bindBattleWidget(context, appWidgetId, reply, showLoadingState, views)
        }
        // No login, or no reply to show: the login prompt or the retry view instead of the content.
        val netError = !noAuth && rsp == null && !showLoadingState
        // Example: noAuth false, rsp null, showLoadingState false makes netError true, so the
        // retry view shows and the content hides. While loading with no reply, neither error view
        // shows and the content stays visible.
        views.setViewVisibility(R.id.no_auth_view, if (noAuth) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.net_error_view, if (netError) View.VISIBLE else View.GONE)
        views.setViewVisibility(content, if (noAuth || netError) View.GONE else View.VISIBLE)
        NewCommWidgetHelper.bindExceptionStateRefreshEvent(
            context, appWidgetId, views, netError, noAuth, WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
        )
        // Without combined or smart mode there is one page, so the indicator is hidden.
        if (mode.enableCombineWidget || mode.enableSmartWidget) {
            CombineWidgetHelper.bindPageWidgetAction(context, views, appWidgetId, type, rsp)
        } else {
            views.setViewVisibility(R.id.large_page_indicator, View.GONE)
        }
        // The widget is updated here, and the returned views are the same object.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        return views
    }

    companion object {
        const val TAG = "MeemoAppLargeWidget"
    }
}
