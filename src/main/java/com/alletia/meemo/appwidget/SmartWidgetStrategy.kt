/*
 * Picks the data source, parsing and layout for the smart widget. A refresh starts through
 * request, and a cached response string serves as fallback content. deserializeReply turns either
 * a response string into an AccompanyWidgetReply. If the string is in the older friend-only
 * format, it is wrapped into the new structure. The reply's widgetType then decides the friend,
 * WOW, leisure and welcome checks. After a network refresh, tryFixCurWidgetType maps widgetType to
 * the internal layout type and persists that type.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.combine.SmartWidgetHelper
import com.alletia.meemo.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.smartwidget.ACCompanyWidgetReqService
import com.alletia.meemo.appwidget.smartwidget.AccompanyWidgetReply
import com.alletia.meemo.utils.MMKVUtil

/**
 * @Description:新桌面小组件的处理逻辑
 */
class SmartWidgetStrategy : LargeWidgetModeStrategy {

    override fun getWidgetTypeString() = "friend_battle"

    override fun getEnableSmartWidget() = true

    override fun request(context: Context, widgetId: Int, from: String?, type: WidgetCommonType.WidgetInternalType?) {
        // A null from is sent as an empty string, and no extra arguments are passed.
        ACCompanyWidgetReqService().refreshDataAsync(context, widgetId, from ?: "", Bundle.EMPTY)
    }

    /**
     * type is ignored: every widget type falls back to the same cached response string.
     */
    override fun fallbackDefaultContent(type: WidgetCommonType.WidgetInternalType?): String {
        return ACCompanyWidgetReqService.internalGetRspCache()
    }

    /**
     * 智能小组件：
     * 对局和 WOW 以外的类型都视为好友widget
     */
    override fun isFriendWidget(reply: BaseWidgetReply?, type: WidgetCommonType.WidgetInternalType?): Boolean {
        // A null reply, a reply of another class or a null widgetType all reach else, so each of
        // them counts as a friend widget.
        return when ((reply as? AccompanyWidgetReply)?.widgetType) {
            AccompanyWidgetType.AccompanyWidgetTypeBattle -> false
            AccompanyWidgetType.AccompanyWidgetTypeWOW -> false
            else -> true
        }
    }

    override fun getEnableCombineWidget() = false
    override fun isWowWidget(reply: BaseWidgetReply?, type: WidgetCommonType.WidgetInternalType?): Boolean {
        return (reply as? AccompanyWidgetReply)?.widgetType == AccompanyWidgetType.AccompanyWidgetTypeWOW
    }

    override fun isLeisureMode(reply: BaseWidgetReply?): Boolean {
        return (reply as? AccompanyWidgetReply)?.widgetType == AccompanyWidgetType.AccompanyWidgetTypeHide
    }

    override fun isWelcomeMode(reply: BaseWidgetReply?): Boolean {
        return (reply as? AccompanyWidgetReply)?.isWelcome() == 1
    }

    override fun deserializeReply(content: String?, type: WidgetCommonType.WidgetInternalType?): BaseWidgetReply? {
        if (content == null) return null
        // A null result is treated as no reply. The fields of the parsed object are then checked
        // by wrapLegacyFriendReply.
        var rspObj = Gson().fromJson(content, AccompanyWidgetReply::class.java)
        if (rspObj == null) {
            return null
        }

        // Cards are parsed after wrapping, so a wrapped legacy reply goes through the same card
        // and kv handling below.
        val wrappedRsp = wrapLegacyFriendReply(content, rspObj)

        //解析每个卡片
        wrappedRsp.widget?.card?.forEach {
            // Only widget and wowwidget cards get messageCard; brwidget cards are left as parsed.
            it.messageCard = SmartWidgetHelper.parseSmartCard(it)
        }
        wrappedRsp.wowwidget?.card?.forEach {
            it.messageCard = SmartWidgetHelper.parseSmartCard(it)
        }

        //填充 kv 和 statCookie
        wrappedRsp.widget?.kv = wrappedRsp.kv
        wrappedRsp.widget?.statCookie = wrappedRsp.statCookie
        wrappedRsp.brwidget?.kv = wrappedRsp.kv
        wrappedRsp.brwidget?.statCookie = wrappedRsp.statCookie
        wrappedRsp.wowwidget?.kv = wrappedRsp.kv
        wrappedRsp.wowwidget?.statCookie = wrappedRsp.statCookie
        return wrappedRsp
    }

    /**
     * 新旧数据结构切换的竞态下，返回的可能是旧版好友数据结构，
     * 此时将其包装为好友类型的新版数据结构。
     */
    private fun wrapLegacyFriendReply(content: String, rsp: AccompanyWidgetReply): AccompanyWidgetReply {
        // The legacy check runs only when all four new-format fields are null; any one of them
        // marks the reply as new-format.
        if (rsp.widgetType != null || rsp.widget != null || rsp.brwidget != null || rsp.wowwidget != null) {
            return rsp
        }

        // The same content is parsed a second time as the old structure. A parse error is logged
        // and becomes null, so it falls back to returning rsp.
        val legacy = runCatching {
            Gson().fromJson(content, WidgetReply::class.java)
        }.onFailure {
            TLog.e(TAG, "parse legacy friend reply error", it)
        }.getOrNull()

        if (legacy?.friends == null) {
            // 返回数据不是兼容的旧数据格式，返回原始数据即可。
            return rsp
        }

        TLog.w(TAG, "legacy friend reply detected(switch race), wrap as accompany friend reply")
        // Builds a friend-typed reply around the legacy object and copies over the shared
        // top-level fields from the first parse.
        return AccompanyWidgetReply().apply {
            widgetType = AccompanyWidgetType.AccompanyWidgetTypeFriend
            widget = legacy
            config = rsp.config
            activity = rsp.activity
            md5 = rsp.md5
            kv = rsp.kv
            statCookie = rsp.statCookie
            error = rsp.error
        }
    }

    override fun tryFixCurWidgetType(intent: Intent?, reply: BaseWidgetReply?, type: WidgetCommonType.WidgetInternalType?): WidgetCommonType.WidgetInternalType? {
        // A null intent, or any sub_type other than net_req, keeps the current type unchanged.
        if (intent?.getStringExtra("sub_type") != "net_req") {
            return type
        }
        //根据请求返回的widgetType 刷新下小组件的样式
        val acWidgetReply = reply as? AccompanyWidgetReply
        val widgetInternalType = when (acWidgetReply?.widgetType) {
            AccompanyWidgetType.AccompanyWidgetTypeBattle -> WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
            AccompanyWidgetType.AccompanyWidgetTypeWOW -> WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW
            // Friend and Hide both use the 4x2 friend layout; isLeisureMode separately tells Hide
            // apart.
            AccompanyWidgetType.AccompanyWidgetTypeFriend -> WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            AccompanyWidgetType.AccompanyWidgetTypeHide -> WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            else -> {
                //不认识的类型，兜底为好友样式
                TLog.e(TAG, "unknown AccompanyWidgetType: " + acWidgetReply?.widgetType)
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            }
        }
        // The enum ordinal is stored, so reordering WidgetInternalType constants would change what
        // earlier stored values mean.
        MMKVUtil.encodeInt("cur_widget", widgetInternalType.ordinal)

        TLog.d(TAG, "refix widgetType from ${acWidgetReply?.widgetType} to $widgetInternalType")
        return widgetInternalType
    }

    companion object {
        private const val TAG = "SmartWidgetStrategy"
    }
}
