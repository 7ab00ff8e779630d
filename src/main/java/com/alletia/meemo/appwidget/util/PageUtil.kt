package com.alletia.meemo.appwidget.util

object PageUtil {
    /**
     * The "from" values of the page (tab) clicks the widgets send to UserActionReceiver.
     */
    fun isPageAction(from: String): Boolean {
        return from == "page_action" || from == "smart_widget_page_action" || from == "local_page_action"
    }
}
