/*
 * Routes large-widget work by type: TYPE_FRIEND_4x2 goes to the friend request service and
 * WidgetReply, and every other type goes to the battle service and Battle.BattleWidgetReply.
 * Fallback content, requests and deserialization all use the same TYPE_FRIEND_4x2 test, so each
 * type's cache lookup, refresh and parse stay on one branch. Combine is enabled, while smart,
 * leisure, wow and welcome checks always return false. The type passed in is never altered.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.meemo.appwidget.WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.battle.Battle
import com.alletia.meemo.appwidget.battle.BattleReqService
import com.alletia.meemo.appwidget.friend.LargeFriendReqService
import com.alletia.meemo.appwidget.friend.WidgetReply

class CombineWidgetStrategy: LargeWidgetModeStrategy {

    override fun getEnableCombineWidget() = true

    override fun getEnableSmartWidget(): Boolean = false

    override fun fallbackDefaultContent(type: WidgetInternalType): String? {
        // Any type other than TYPE_FRIEND_4x2 reads the battle cache.
        return if (type == TYPE_FRIEND_4x2) LargeFriendReqService.internalGetRspCache() else BattleReqService.internalGetRspCache()
    }

    override fun isLeisureMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun isWowWidget(reply: BaseWidgetReply?, type: WidgetInternalType): Boolean {
        return false
    }

    override fun tryFixCurWidgetType(
        intent: Intent?,
        reply: BaseWidgetReply?,
        type: WidgetInternalType
    ): WidgetInternalType {
        // Returns the incoming type unchanged; intent and reply are not read.
        return type
    }

    override fun request(context: Context, appWidgetId: Int, reqFrom: String?, type: WidgetInternalType) {
        if (type == TYPE_FRIEND_4x2) {
            // A null reqFrom is sent as an empty string, so the services never receive null.
            LargeFriendReqService().refreshDataAsync(context, appWidgetId, reqFrom ?: "", Bundle.EMPTY)
        } else {
            BattleReqService().refreshDataAsync(context, appWidgetId, reqFrom ?: "", Bundle.EMPTY)
        }
    }

    override fun deserializeReply(content: String?, type: WidgetInternalType): BaseWidgetReply? {
        // Null content returns null without calling Gson.
        if (content == null) return null
        return if (type == TYPE_FRIEND_4x2) {
            // A new Gson instance is built on each call.
            Gson().fromJson(content, WidgetReply::class.java)
        } else {
            Gson().fromJson(content, Battle.BattleWidgetReply::class.java)
        }
    }

    override fun isFriendWidget(reply: BaseWidgetReply?, type: WidgetInternalType): Boolean {
        // Decided by type alone, so a null reply still counts as a friend widget for
        // TYPE_FRIEND_4x2.
        return type == TYPE_FRIEND_4x2
    }

    override fun isWelcomeMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun getWidgetTypeString(): String {
        // Fixed string that does not depend on the widget type.
        return "friend_battle"
    }
}
