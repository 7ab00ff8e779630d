package com.alletia.meemo.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetCommonType
import com.google.gson.Gson

/**
 * Provider of the battle-record widget: goal on the right, record list (or history segment and
 * launch button) on the left, refresh button at the top. The loading state, as in the large
 * widget's battle page, shows the loading icon without binding the data.
 */
class MeemoBattleWidget : BaseAppWidget<Battle.BattleWidgetReply>() {

    override fun onSystemUpdateReq(appWidgetId: Int) {
        BattleReqService().refreshDataAsync(
            context!!, appWidgetId,
            "update_widget_data", Bundle.EMPTY
        )
    }

    /**
     * Falls back to the cached reply when content is null or empty.
     */
    override fun fallbackDefaultContent(content: String?, appWidgetId: Int, from: String?): String? {
        if (content.isNullOrEmpty()) {
            val cache = getCacheRsp(appWidgetId)
            if (cache.isNotEmpty()) {
                TLog.d(BattleWidgetHelper.TAG, "${getWidgetTypeStr()} use cached widget reply for $appWidgetId")
                return cache
            }
        }
        return content
    }

    override fun deserializeReply(content: String?): Battle.BattleWidgetReply? {
        return content?.let { Gson().fromJson(it, Battle.BattleWidgetReply::class.java) }
    }

    override fun getCacheRsp(appWidgetId: Int): String = BattleReqService.internalGetRspCache()

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType? =
        WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD

    override fun getWidgetType(): WidgetCommonType.WidgetType? = WidgetCommonType.WidgetType.TYPE_BATTLE_RECORD

    override fun getWidgetTypeStr(): String? = "battle"

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        rsp: Battle.BattleWidgetReply?,
        showLoadingState: Boolean,
        from: String?,
    ): RemoteViews {
        TLog.d(BattleWidgetHelper.TAG, "getRemoteViews $appWidgetId noAuth:$noAuth loading:$showLoadingState from:$from")
        val views = RemoteViews(context.packageName, R.layout.widget_battle)
        // Whole-widget click
        val globalUri = AppWidgetHelper.getFinalJumpUri(
            rsp?.config?.defaultJump, rsp?.statCookie, mapOf("from" to "global")
        )
        AppWidgetHelper.bindOnClick(
            context, views, R.id.battle_bg_layout,
            BattleWidgetHelper.GLOBAL_LAYOUT_REQ_CODE + appWidgetId, globalUri
        )
        // Loading: the loading icon only, no data bound
        if (showLoadingState) {
            BattleWidgetHelper.bindNormalLayoutRefresh(context, appWidgetId, views, true)
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            return views
        }
        BattleWidgetHelper.bindNormalLayoutRefresh(context, appWidgetId, views, false)
        BattleWidgetHelper.bindBaseInfo(context, views, appWidgetId, rsp)
        BattleWidgetHelper.bindLeftPart(context, views, appWidgetId, rsp)
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        return views
    }
}
