package com.alletia.meemo.appwidget.base

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr

/**
 * The widgets' remote switches, read from the PB config on every call.
 */
object WidgetConfigMgr {

    fun enableSmartWidget(): Boolean = optBool("enable_smart_widget", false)

    fun combineWidget(): Boolean = optBool("combine_widget", false)

    fun friendWidgetLayoutLtr(): Boolean = optBool("friend_widget_ltr", false)

    fun optBool(key: String, default: Boolean): Boolean = PBConfigMgr.getInstance().optBool(key, default)

    fun optInt(key: String, default: Int): Int = PBConfigMgr.getInstance().optInt(key, default)

    fun optLong(key: String, default: Long): Long = PBConfigMgr.getInstance().optLong(key, default)

    /**
     * Flushes the log file appender when the config asks for widget logs ("sync_widget_tlog").
     */
    fun syncTLogIfConfig() {
        if (optBool("sync_widget_tlog", false)) {
            TLog.appenderFlush(true)
        }
    }
}
