package com.alletia.meemo.appwidget.util

import android.graphics.Color

object ColorUtil {
    /**
     * A colour such as "#RRGGBB" or "#AARRGGBB"; null when it does not parse.
     */
    fun parseColor(color: String): Int? {
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            null
        }
    }
}
