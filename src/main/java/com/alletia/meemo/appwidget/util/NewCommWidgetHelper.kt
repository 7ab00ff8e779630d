/*
 * Binds the taps of a widget's two error views. The net-error view gets a broadcast that asks for
 * a manual refresh of this widget and type. The no-auth view gets a jump into the app built by
 * AppWidgetHelper. The two flags are independent, so one call can bind both views.
 */
package com.alletia.meemo.appwidget.util

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.WidgetIdsPrimary
import com.google.gson.Gson

object NewCommWidgetHelper {
    /**
     * Net error: a tap on net_error_view retries (a manual refresh with origin "net_error").
     * No auth: a tap on no_auth_view opens the app to log in.
     */
    fun bindExceptionStateRefreshEvent(
        context: Context, appWidgetId: Int, views: RemoteViews, isNetError: Boolean, isNoAuth: Boolean,
        type: WidgetCommonType.WidgetInternalType
    ) {
        if (isNetError) {
            val intent = AppWidgetHelper.getRefreshIntent(context, type)
            intent.putExtra("from", "manual")
            intent.putExtra("widgetId", appWidgetId)
            intent.putExtra("extra", Gson().toJson(mapOf("origin" to "net_error")))
            // The request code appWidgetId * 11 + type.ordinal + 12110 keeps pending intents apart
            // per widget and type, e.g. widget 3 with ordinal 2 gives 33 + 2 + 12110 = 12145.
            // FLAG_CANCEL_CURRENT replaces an earlier intent with that code, so the new extras
            // take effect.
            views.setOnClickPendingIntent(
                WidgetIdsPrimary.net_error_view,
                PendingIntent.getBroadcast(
                    context, appWidgetId * 11 + type.ordinal + 12110, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        if (isNoAuth) {
            val uri = AppWidgetHelper.getFinalJumpUri(null, null, mapOf("from" to "no_auth", "type" to type.name))
            // The jump link carries "from" and the type's name, and appWidgetId + 12000 goes to
            // bindOnClick, e.g. widget 3 gives 12003.
            AppWidgetHelper.bindOnClick(context, views, WidgetIdsPrimary.no_auth_view, appWidgetId + 12000, uri)
        }
    }
}
