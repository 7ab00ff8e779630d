package com.alletia.meemo.appwidget.base

class WidgetMsg {
    /**
     * 1 shows the tab's red dot.
     */
    var reddot: Int? = null
    var msgId: String? = null
}
