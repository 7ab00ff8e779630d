/*
 * Renders the commercial widget from a CommercialReply in one of three layouts: no-auth, network
 * error, or content with three page tabs. Content arrives through BaseAppWidget, falls back to the
 * reply CommercialReqService cached when it is empty, and is parsed with Gson in deserializeReply.
 * For a full reply, getRemoteViews resolves the page through CommercialBinder, clears that page's
 * red dot and the top info, and saves the reply back. It then lets PageableCommercialHelper bind
 * the tab clicks and pick the page data before CommercialBinder fills the views. Each branch
 * pushes its own views to AppWidgetManager before returning them.
 */
package com.alletia.meemo.appwidget.commercial

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.WidgetIdsSecondary
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

class CommercialWidget : BaseAppWidget<CommercialReply>() {
    companion object {
        /**
         * A reply counts as legal only with exactly this many infos; PageableCommercialHelper also
         * multiplies the widget id by it to space out request codes.
         */
        const val COMM_TAB = 3

        private var testCnt = 0
    }

    /**
     * A fresh service per update still shares the cache and in-flight flag, since both live in its
     * companion.
     */
    override fun onSystemUpdateReq(appWidgetId: Int) {
        CommercialReqService().refreshDataAsync(
            context!!, appWidgetId,
            "update_widget_data", Bundle.EMPTY
        )
    }

    override fun fallbackDefaultContent(
        content: String?,
        appWidgetId: Int,
        from: String?,
    ): String? {
        var content = content
        val cache = getCacheRsp(appWidgetId)
        // The cache stands in only for null or empty content; non-empty content is returned as is.
        // E.g. content "" with a cache "{...}" returns the cache, and content null with no cache
        // returns null.
        if (content.isNullOrEmpty()) {
            if (cache.isNotEmpty()) {
                // The whole cached body is logged only when env is 0.
                if (UserMgr.getInstance().env == 0) {
                    TLog.d(
                        "BaseAppWidget", "${getWidgetTypeStr()} use cached widget reply for ${
                            appWidgetId
                        }  cache:${cache}"
                    )
                }
                content = cache
            }
        }
        return content
    }

    override fun deserializeReply(content: String?): CommercialReply? {
        // Null content yields null; malformed JSON makes Gson throw instead of returning null.
        return content?.let {
            return@let Gson().fromJson(it, CommercialReply::class.java)
        }
    }

    override fun getCacheRsp(appWidgetId: Int): String {
        return CommercialReqService.internalGetRspCache()
    }

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? {
        return WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
    }

    override fun getWidgetType(): WidgetCommonType.WidgetType? {
        return WidgetCommonType.WidgetType.TYPE_COMMERCIAL
    }

    override fun getWidgetTypeStr(): String? {
        return "commercial"
    }

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        rsp: CommercialReply?,
        showLoadingState: Boolean,
        from: String?,
    ): RemoteViews {
        TLog.d(
            "BaseAppWidget",
            "${getWidgetInternalType()} getRemoteViews testCnt:$testCnt showLoadingStatus:$showLoadingState"
        )
        // No-auth wins over every other state, even a loading state or a legal reply.
        if (noAuth) {
            TLog.d("BaseAppWidget", "${getWidgetInternalType()} bindNoAuth")
            val views =
                RemoteViews(context.packageName, WidgetIdsSecondary.commercial_no_auth)
            views.setViewVisibility(WidgetIdsPrimary.no_auth_view, View.VISIBLE)
            NewCommWidgetHelper.bindExceptionStateRefreshEvent(
                context, appWidgetId, views, false, true, WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
            )
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }

        // Null, or e.g. two infos, makes the reply illegal; only exactly COMM_TAB entries pass.
        val isRspLegal = rsp?.let { it.infos.size == COMM_TAB } ?: false

        // While loading, an illegal or null reply still gets the content layout, so the loading
        // view shows without data; otherwise it gets the error layout with a refresh action.
        if (!showLoadingState && !isRspLegal) {
            TLog.d("BaseAppWidget", "${getWidgetInternalType()} bindNetError")
            val views =
                RemoteViews(context.packageName, WidgetIdsSecondary.commercial_net_error)
            views.setViewVisibility(WidgetIdsPrimary.net_error_view, View.VISIBLE)
            NewCommWidgetHelper.bindExceptionStateRefreshEvent(
                context, appWidgetId, views, true, false, WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
            )
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }

        val views =
            RemoteViews(context.packageName, WidgetIdsSecondary.commercial_content)
        TLog.d(
            "BaseAppWidget",
            "${getWidgetInternalType()} bindContentView showLoadingStatus:$showLoadingState"
        )

        // general bind
        views.setViewVisibility(WidgetIdsPrimary.content_view, View.VISIBLE)
        views.setViewVisibility(WidgetIdsPrimary.net_error_view, View.GONE)
        views.setViewVisibility(WidgetIdsPrimary.no_auth_view, View.GONE)

        // 加载中状态
        if (showLoadingState) {
            // rsp may be null here; the loading path passes it on as is and neither saves it nor
            // refreshes the page state.
            val pageIndex = CommercialBinder.resolvePageIndex(
                rsp,
                from ?: "",
                getIntent()
            )
            TLog.d("BaseAppWidget", "${getWidgetInternalType()} showLoadingStatus bindNormalLayoutRefresh")
            CommercialBinder.bindNormalLayout(
                context, appWidgetId, views, pageIndex, true, rsp, false
            )
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }

        // Repeating the check lets the compiler treat rsp as non-null below.
        if (rsp != null && rsp.infos.size == COMM_TAB) {
            val pageIndex = CommercialBinder.resolvePageIndex(rsp, from ?: "", getIntent())

            // The red dot is cleared and the top info dropped before saveRsp, so the cache holds
            // the edited reply; saving first would keep the old red dot and top info.
            rsp.infos[pageIndex].setHasRedDot(false)

            rsp.setTopInfo(null)

            CommercialReqService.saveRsp(rsp)

            // Returns the info of the selected page; its mode of 1 is read as dark mode for the
            // binders.
            val pcState = PageableCommercialHelper.processPageDataRefresh(
                context, views, rsp.infos, from ?: "", pageIndex, appWidgetId
            )
            val isDarkMode = (pcState.mode == 1)

            TLog.d(
                "BaseAppWidget", "${getWidgetInternalType()} bindPageDataRefresh from:"
                        + from + " pageIndex:" + pageIndex + " isDarkMode:" + isDarkMode
            )

            CommercialBinder.bindNormalLayout(
                context, appWidgetId, views, pageIndex, false, rsp, isDarkMode
            )
            CommercialBinder.bindPageContent(
                context, appWidgetId, views, pageIndex, from, rsp, pcState
            )
        } else {
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "illegal_widget_tab"
                )
            )
        }

        // The content layout is pushed here, for both branches above.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)

        return views
    }

    /**
     * Left empty: getRemoteViews does all binding and pushing itself.
     */
    override fun onBindRemoteViewEvent(
        noAuth: Boolean,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isDarkMode: Boolean,
        from: String?,
    ) {
    }

    /**
     * clearWidgetCache removes only the MD5 entries, so the cached reply survives the last
     * widget's removal.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        CommercialReqService.clearWidgetCache()
    }


}
