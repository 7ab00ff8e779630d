package com.alletia.meemo.utils

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

/** Scales pixel sizes laid out for a 360dp-wide, xxhdpi reference screen. */
object ScreenScaleUtil {

    private const val REF_WIDTH_DP = 360f

    fun scaleByScreenWidth(size: Int, ctx: Context, scale: Float = 1f): Int {
        val metrics = ctx.resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        // E.g. 1080px at density 3 is 360dp wide, so 100 stays 100; at 411dp, 100 becomes 114.
        return (size * scale * widthDp / REF_WIDTH_DP).roundToInt()
    }

    /**
     * DENSITY_XXHIGH is 480, so size 30 at 320 dpi gives 20.
     */
    fun scaleByDpi(size: Int, dpi: Int): Int = (size.toFloat() * dpi / DisplayMetrics.DENSITY_XXHIGH).roundToInt()
}
