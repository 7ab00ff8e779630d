package com.alletia.meemo.appwidget

import com.alletia.meemo.appwidget.base.WidgetConfigMgr

object Md5Switch {
    /**
     * Whether widget requests carry the cached reply's md5, so the server can answer "unchanged".
     */
    fun isEnabled(): Boolean = WidgetConfigMgr.optBool("widget_req_md5", true)
}
