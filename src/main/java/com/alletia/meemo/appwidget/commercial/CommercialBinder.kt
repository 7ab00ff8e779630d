package com.alletia.meemo.appwidget.commercial

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.ColorIds
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.util.PageUtil

/**
 * Draws the commercial widget's tabs and page. The page content itself comes with the commercial
 * widget's own issue.
 */
object CommercialBinder {
    private val tabs = intArrayOf(WidgetIdsPrimary.first_page_tab, WidgetIdsPrimary.second_page_tab, WidgetIdsPrimary.third_page_tab)

    /**
     * The tapped page on a page action, else the first; kept inside the reply's pages.
     */
    fun resolvePageIndex(rsp: CommercialReply?, from: String, intent: Intent?): Int {
        val index = if (PageUtil.isPageAction(from)) intent?.getIntExtra("page_index", 0) ?: 0 else 0
        val count = rsp?.infos?.size ?: 0
        return if (index in 0 until count) index else 0
    }

    /**
     * Marks the selected tab.
     */
    fun bindNormalLayout(
        context: Context, appWidgetId: Int, views: RemoteViews, pageIndex: Int, isLoading: Boolean,
        rsp: CommercialReply?, isDarkMode: Boolean
    ) {
        tabs.forEachIndexed { index, tab ->
            val color = if (index == pageIndex) ColorIds.textAccent else ColorIds.textNormal
            views.setTextColor(tab, context.resources.getColor(color, null))
        }
        TLog.d("CommercialBinder", "bindNormalLayout $appWidgetId page:$pageIndex loading:$isLoading dark:$isDarkMode")
    }

    fun bindPageContent(
        context: Context, appWidgetId: Int, views: RemoteViews, pageIndex: Int, from: String?,
        rsp: CommercialReply, pcState: PCWidgetInfo
    ) {
        TLog.d("CommercialBinder", "bindPageContent $appWidgetId page:$pageIndex from:$from player:${pcState.detail?.playerName}")
    }
}
