/*
 * Binds the commercial widget's three page tabs to broadcasts and picks the page data to show.
 * processPageDataRefresh stores the reply's page list in the object, gives each tab a
 * PendingIntent aimed at UserActionReceiver carrying the tab index and widget id, then returns the
 * entry for the requested page. isCommercialPageAction lets a receiver tell these broadcasts apart
 * by action and widget type. dataList and curPageData are shared by all widget instances and hold
 * what the latest refresh set. Because both are lateinit, reading them before
 * processPageDataRefresh has run throws UninitializedPropertyAccessException.
 */
package com.alletia.meemo.appwidget.commercial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.util.PageUtil

/**
 * 商业化页面逻辑
 */
object PageableCommercialHelper {
    private const val REQ_CODE_BASE = 11115

    private lateinit var dataList: List<PCWidgetInfo>

    private fun bindPageAction(
        context: Context,
        remoteViews: RemoteViews,
        pageIndex: Int,
        viewId: Int,
        appWidgetId: Int,
    ) {
        // 请求码按 widgetId 和页面区分
        val reqCode = REQ_CODE_BASE + appWidgetId * CommercialWidget.COMM_TAB + pageIndex
        // Each widget and page gets its own code, e.g. widget 7, page 2 gives 11115 + 7 * 3 + 2 =
        // 11138; FLAG_CANCEL_CURRENT swaps out an older intent with the same code so the new
        // extras apply.
        val intent =
            Intent(context, UserActionReceiver::class.java)
        intent.putExtra(
            "widget_type_ordinal",
            WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL.ordinal
        )
        intent.action = "com.alletia.meemo.page_action"
        intent.putExtra("from", "page_action")
        intent.putExtra("page_index", pageIndex)
        intent.putExtra("widgetId", appWidgetId)
        remoteViews.setOnClickPendingIntent(
            viewId, PendingIntent.getBroadcast(
                context, reqCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    private fun bindPageButtons(context: Context, remoteViews: RemoteViews, appWidgetId: Int) {
        // 三个页签分别对应页面 0, 1, 2
        bindPageAction(
            context, remoteViews, 0, WidgetIdsPrimary.first_page_tab, appWidgetId
        )
        bindPageAction(
            context, remoteViews, 1, WidgetIdsPrimary.second_page_tab, appWidgetId
        )
        bindPageAction(
            context, remoteViews, 2, WidgetIdsPrimary.third_page_tab, appWidgetId
        )
    }

    private fun selectPageData(pageIndex: Int): PCWidgetInfo {
        var pageIndex = pageIndex
        // An index past the end falls back to page 0, e.g. index 3 with three pages shows page 0;
        // an empty list makes the lookup throw.
        if (pageIndex >= dataList.size) {
            pageIndex = 0
        }
        curPageData = dataList[pageIndex]
        return curPageData
    }

    private lateinit var curPageData: PCWidgetInfo

    fun isCommercialPageAction(
        action: String?,
        widgetType: WidgetCommonType.WidgetInternalType?,
    ): Boolean {
        return PageUtil.isPageAction(action ?: "") &&
                widgetType == WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
    }

    fun processPageDataRefresh(
        context: Context, views: RemoteViews,
        dataList: List<PCWidgetInfo>, from: String?,
        pageIndex: Int, appWidgetId: Int,
    ): PCWidgetInfo {
        // This overwrites the shared list, so with several widgets it holds whichever widget
        // refreshed last.
        PageableCommercialHelper.dataList = dataList
        TLog.d(
            "PageCommHelper", "processPageDataRefresh refresh " + from
                    + " reset page state" + " gameList:" + dataList.size
        )
        bindPageButtons(context, views, appWidgetId)
        return selectPageData(pageIndex)
    }
}
