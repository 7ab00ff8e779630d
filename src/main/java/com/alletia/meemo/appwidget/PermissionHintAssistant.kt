/*
 * Decides whether the widget permission hint may be shown, using timestamps kept in KvStore. The
 * record methods store the current time under their keys, and the clear methods remove them or
 * zero them. shouldShowHint reads those timestamps together with a server-configured interval
 * given in seconds. A cancel click suppresses the hint for five days, and a configured interval of
 * 0 turns it off. Otherwise the hint is allowed once the interval (one hour by default) has passed
 * since the last refresh or, if there is none, since install.
 */
package com.alletia.meemo.appwidget

import common.KvStore
import logging.AppLog

object PermissionHintAssistant {

    fun recordInstallTime() {
        KvStore.putLong("widget_install_time", System.currentTimeMillis())
    }



    fun shouldShowHint() : Boolean {
        // clickCancel
        val userClickCancelTime = KvStore.getLong("widget_click_cancel", 0L)
        // Five days in milliseconds is 432,000,000. A cancel time of 0 (cleared or never set)
        // skips this check, and Math.abs also counts a future timestamp by its distance.
        val prohibitedInterval = 5 * 24 * 3600 * 1000L
        if (userClickCancelTime > 0 && Math.abs(System.currentTimeMillis() - userClickCancelTime) < prohibitedInterval) {
            AppLog.info("PermissionHintAssistant", "userClickCancel $userClickCancelTime")
            return false
        }

        // interval
        val interval = KvStore.getInt("show_permission_hint_interval", -1) * 1000
        var finalInterval = interval
        if (interval == 0) {
            AppLog.info("PermissionHintAssistant", "interval is 0, switch off by server config")
            return false
        } else if (interval < 0) {
            // 未配置时默认间隔 1 小时
            finalInterval = 3600000
        }
        // installTime
        var installTime = KvStore.getLong("widget_install_time", -1)
        // On the first call the current time is stored, so delta below is near zero and the hint
        // stays hidden until a full interval passes.
        if (installTime == -1L) {
            installTime = System.currentTimeMillis()
            recordInstallTime()
        }
        // last refresh time
        var lastRefreshTime = KvStore.getLong("widget_last_refresh_time", -1)
        // A recorded refresh time replaces the install time as the reference point.
        val firstShowTime = if (lastRefreshTime == -1L) {
             installTime
        } else {
            lastRefreshTime
        }


        val delta = Math.abs(firstShowTime - System.currentTimeMillis())
        AppLog.info("PermissionHintAssistant", "shouldShowHint installedTime: $installTime interval:$interval lastAutoRefreshTime: $lastRefreshTime fixedLastRefreshTime: $firstShowTime delta:$delta , finalInterval: $finalInterval")
        // The comparison is strict. With the default 3,600,000 ms and a refresh 59 minutes ago,
        // the result is false.
        return delta > finalInterval

    }

    fun clearInstallTime() {
        KvStore.removeKeys { key: String ->
            key == "widget_install_time"
        }
    }

    fun recordLastRefreshTime() {
        KvStore.putLong("widget_last_refresh_time", System.currentTimeMillis())
    }

    fun clearLastAutoRefreshTime() {
        KvStore.removeKeys { key: String ->
            key == "widget_last_refresh_time"
        }
    }

    fun recordClickCancel() {
        KvStore.putLong("widget_click_cancel", System.currentTimeMillis())
    }

    /**
     * shouldShowHint treats 0 the same as no cancel recorded.
     */
    fun clearClickCancel() {
        KvStore.putLong("widget_click_cancel", 0L)
    }


}
