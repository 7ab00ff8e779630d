/*
 * Implements the large-widget mode in which each friend card is fetched on its own. request starts
 * an asynchronous LargeFriendReqService refresh for each widget, and replies are always parsed as
 * friend WidgetReply. The mode predicates return fixed answers whatever their input, and
 * tryFixCurWidgetType leaves the type unchanged.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.friend.LargeFriendReqService
import com.alletia.meemo.appwidget.friend.WidgetReply

/**
 * 独立卡片策略。
 *
 * combineWidgets 与 smartWidget 开关恒为 false，每张卡片通过 LargeFriendReqService 单独请求。
 */
internal class IndependentWidgetStrategy : LargeWidgetModeStrategy {

    override fun getEnableCombineWidget(): Boolean = false

    override fun getEnableSmartWidget(): Boolean = false

    override fun getWidgetTypeString(): String = "large"

    override fun request(
        context: Context,
        widgetId: Int,
        reqFrom: String?,
        widgetType: WidgetCommonType.WidgetInternalType?
    ) {
        // A new service is created on each call. A null reqFrom becomes an empty string, the
        // refresh runs with Bundle.EMPTY as its extras, and widgetType is not used.
        val reqService = LargeFriendReqService()
        reqService.refreshDataAsync(
            context = context,
            widgetId = widgetId,
            from = reqFrom ?: "",
            extra = Bundle.EMPTY
        )
    }

    override fun tryFixCurWidgetType(
        intent: Intent?,
        reply: BaseWidgetReply?,
        curWidgetType: WidgetCommonType.WidgetInternalType?
    ): WidgetCommonType.WidgetInternalType? {
        return curWidgetType
    }

    override fun isFriendWidget(
        reply: BaseWidgetReply?,
        widgetType: WidgetCommonType.WidgetInternalType?
    ): Boolean {
        return true
    }

    override fun isLeisureMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun isWelcomeMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun isWowWidget(
        reply: BaseWidgetReply?,
        widgetType: WidgetCommonType.WidgetInternalType?
    ): Boolean {
        return false
    }

    override fun deserializeReply(
        repJson: String?,
        widgetType: WidgetCommonType.WidgetInternalType?
    ): BaseWidgetReply? {
        // widgetType is ignored, so any non-null JSON is parsed as WidgetReply, and malformed JSON
        // makes Gson throw to the caller.
        if (repJson == null) return null
        return Gson().fromJson<WidgetReply>(repJson, WidgetReply::class.java)
    }

    override fun fallbackDefaultContent(widgetType: WidgetCommonType.WidgetInternalType?): String {
        // 降级时直接读 LargeFriendReqService 的回包缓存
        return LargeFriendReqService.internalGetRspCache()
    }
}
