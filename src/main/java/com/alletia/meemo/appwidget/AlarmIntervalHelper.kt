package com.alletia.meemo.appwidget

import com.alletia.meemo.appwidget.base.WidgetConfigMgr

object AlarmIntervalHelper {
    private const val MIN_INTERVAL_MS = 5 * 60 * 1000L
    private const val MAX_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /**
     * The refresh alarm's period in ms, from config ("alarm_interval_ms", default 30 minutes),
     * kept between 5 minutes and a day.
     */
    fun getFinalInterval(): Long {
        val configInterval = WidgetConfigMgr.optLong("alarm_interval_ms", 30 * 60 * 1000L)
        return configInterval.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
    }
}
