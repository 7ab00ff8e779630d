package com.alletia.meemo.appwidget.commercial

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.DrawableIds
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.appwidget.util.PageUtil

/**
 * Draws the commercial widget: the tab headers with their red dots in the page's light or dark
 * mode, and the selected page's player, center image and progress.
 */
object CommercialBinder {
    private const val TAG = "CommercialBinder"

    private val tabs = intArrayOf(WidgetIdsPrimary.first_page_tab, WidgetIdsPrimary.second_page_tab, WidgetIdsPrimary.third_page_tab)

    private val redDots = intArrayOf(R.id.first_page_red_dot, R.id.second_page_red_dot, R.id.third_page_red_dot)

    /**
     * The tapped page on a page action, else the first; kept inside the reply's pages.
     */
    fun resolvePageIndex(rsp: CommercialReply?, from: String, intent: Intent?): Int {
        val index = if (PageUtil.isPageAction(from)) intent?.getIntExtra("page_index", 0) ?: 0 else 0
        val count = rsp?.infos?.size ?: 0
        return if (index in 0 until count) index else 0
    }

    /**
     * Background and text colours of the mode, the selected tab, the red dots of the reply's pages;
     * while loading the loading text stands in for the page.
     */
    fun bindNormalLayout(
        context: Context, appWidgetId: Int, views: RemoteViews, pageIndex: Int, isLoading: Boolean,
        rsp: CommercialReply?, isDarkMode: Boolean
    ) {
        TLog.d(TAG, "bindNormalLayout $appWidgetId page:$pageIndex loading:$isLoading dark:$isDarkMode")
        views.setInt(
            WidgetIdsPrimary.content_view, "setBackgroundResource",
            if (isDarkMode) R.drawable.commercial_bg_dark else R.drawable.commercial_bg_light
        )
        val textColor = context.getColor(if (isDarkMode) R.color.commercial_text_dark else R.color.commercial_text_light)
        tabs.forEachIndexed { index, tab ->
            views.setTextColor(tab, if (index == pageIndex) context.getColor(R.color.commercial_tab_selected) else textColor)
            val hasRedDot = rsp?.infos?.getOrNull(index)?.hasRedDot == true
            views.setViewVisibility(redDots[index], if (hasRedDot) View.VISIBLE else View.GONE)
        }
        views.setTextColor(R.id.commercial_loading, textColor)
        views.setTextColor(R.id.commercial_player_name, textColor)
        views.setTextColor(R.id.commercial_progress_text, textColor)
        views.setViewVisibility(R.id.commercial_loading, if (isLoading) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.commercial_page, if (isLoading) View.GONE else View.VISIBLE)
    }

    /**
     * The selected page: player name and avatar, center image, progress (stat of total, in the
     * progress colour, with its icon). Images load in the background and update the widget.
     */
    fun bindPageContent(
        context: Context, appWidgetId: Int, views: RemoteViews, pageIndex: Int, from: String?,
        rsp: CommercialReply, pcState: PCWidgetInfo
    ) {
        val detail = pcState.detail ?: PCWidgetDetail()
        TLog.d(TAG, "bindPageContent $appWidgetId page:$pageIndex from:$from player:${detail.playerName}")
        views.setTextViewText(R.id.commercial_player_name, detail.playerName)
        // The default avatar until the page's own has loaded.
        views.setImageViewResource(R.id.commercial_player_avatar, DrawableIds.defaultAvatar)
        CloudInfinite.asyncGetCircleIconBitmap(
            context, views, R.id.commercial_player_avatar, appWidgetId, detail.playerAvatar,
            null, null, scene = WidgetImageFailedScene.NOT_SET
        )
        loadImage(context, views, R.id.commercial_center_image, appWidgetId, detail.centerImage)
        val progress = detail.progress
        views.setViewVisibility(R.id.commercial_progress_layout, if (progress == null) View.GONE else View.VISIBLE)
        if (progress != null) {
            views.setProgressBar(R.id.commercial_progress_bar, progress.total, progress.stat, false)
            views.setTextViewText(R.id.commercial_progress_text, "${progress.stat}/${progress.total}")
            ColorUtil.parseColor(progress.color)?.let { views.setTextColor(R.id.commercial_progress_text, it) }
            loadImage(context, views, R.id.commercial_progress_icon, appWidgetId, progress.icon)
        }
    }

    private fun loadImage(context: Context, views: RemoteViews, viewId: Int, appWidgetId: Int, url: String) {
        // The placeholder until the image has loaded, and when it fails.
        views.setImageViewResource(viewId, R.drawable.commercial_image_placeholder)
        if (url.isEmpty()) {
            return
        }
        CloudInfinite.downloadBgAsync(context, url, views, 0, viewId, appWidgetId, null)
    }
}
