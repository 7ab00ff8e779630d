/*
 * Formats epoch-millisecond timestamps as US-locale text in the device's default time zone,
 * building a new formatter on each call.
 */
package com.alletia.meemo.appwidget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    fun format(ts: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ts))

    fun timeOnly(ts: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))
}
