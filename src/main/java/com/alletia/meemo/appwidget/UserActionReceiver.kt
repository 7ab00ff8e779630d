package com.alletia.meemo.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.commercial.PageableCommercialHelper
import com.alletia.meemo.appwidget.util.WidgetReqHelper

/**
 * Taps and alarms of the widgets: the refresh alarm refreshes every widget and sets the next alarm,
 * a change of user (AuthUtil's auth_changed) refreshes every widget;
 * a page (tab) tap redraws the widget from its cache at once and, except on the commercial widget
 * whose pages all come in one reply, requests the page; a refresh button requests that widget.
 */
class UserActionReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "UserActionReceiver"
        const val ACTION_ALARM_REFRESH = "com.alletia.meemo.alarm_refresh_data"
        const val ACTION_PAGE = "com.alletia.meemo.page_action"
        const val ACTION_AUTH_CHANGED = "com.alletia.meemo.auth_changed"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        val from = intent.getStringExtra("from") ?: ""
        val extra = intent.extras?.let { Bundle(it) } ?: Bundle()
        val type = AppWidgetHelper.getWidgetType(intent.getIntExtra("widget_type_ordinal", -1))
        val widgetId = intent.getIntExtra("widgetId", -1)
        TLog.i(TAG, "onReceive ${intent.action} from:$from type:$type widgetId:$widgetId")
        try {
            when (intent.action) {
                ACTION_ALARM_REFRESH -> {
                    WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(appContext, from, extra)
                    WidgetAlarmMgr.startRegisterJob(appContext)
                }

                ACTION_PAGE -> {
                    if (type != null) {
                        GameDataReqService.sendUpdateWidgetEvent(appContext, null, type, widgetId, from, false, extra)
                    }
                    if (!PageableCommercialHelper.isCommercialPageAction(from, type)) {
                        WidgetReqHelper.paginationRefresh(appContext, type, widgetId, from, extra)
                    }
                }

                ACTION_AUTH_CHANGED ->
                    WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(appContext, from, extra)

                AppWidgetHelper.ACTION_REFRESH ->
                    WidgetReqHelper.manualRefresh(appContext, type, widgetId, from, extra)

                else -> TLog.w(TAG, "unknown action ${intent.action}")
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "onReceive ${intent.action}", t)
        }
    }
}
