/*
 * Friend reply with an activity, cards, and friends with a status icon and avatars; md5, config
 * and statCookie come from BaseWidgetReply.
 */
package com.alletia.meemo.appwidget.friend

import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * Reply of the friend widget ("widget/info").
 */
class WidgetReply : BaseWidgetReply() {
    var activity: WidgetActivity? = null
    var card: List<WidgetBean.WidgetCard>? = null
    var friends: Friends? = null

    class Friends {
        var userStatIcon: String? = null
        var list: List<Friend>? = null
    }

    class Friend {
        var avatar: String = ""
    }
}
