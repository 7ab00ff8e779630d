/*
 * Gson-mapped reply bean on top of BaseWidgetReply: every payload field is nullable and stays null
 * when the JSON omits it, and the welcome flag is read only through isWelcome().
 */
package com.alletia.meemo.appwidget.smartwidget

import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.battle.Battle
import com.alletia.meemo.appwidget.friend.WidgetActivity
import com.alletia.meemo.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.google.gson.annotations.SerializedName

/**
 * Reply of the smart large widget ("widget/accompany"): the part shown is chosen by widgetType.
 */
class AccompanyWidgetReply : BaseWidgetReply() {
    var widgetType: AccompanyWidgetType? = null
    var widget: WidgetReply? = null
    var brwidget: Battle.BattleWidgetReply? = null
    var wowwidget: WidgetReply? = null
    var activity: WidgetActivity? = null

    /**
     * Gson fills this from the JSON key "isWelcome"; it stays private so callers go through
     * isWelcome(), where a missing key reads as 0.
     */
    @SerializedName("isWelcome")
    private var welcome: Int? = null

    /**
     * 1 = welcome mode.
     */
    fun isWelcome(): Int = welcome ?: 0
}
