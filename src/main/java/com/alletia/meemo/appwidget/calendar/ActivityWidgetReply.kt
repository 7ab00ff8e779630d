package com.alletia.meemo.appwidget.calendar

import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.friend.WidgetActivity

/**
 * Reply of the activity-calendar widget ("widget/activity"): the current activity.
 */
class ActivityWidgetReply : BaseWidgetReply() {
    var activity: WidgetActivity? = null
}
