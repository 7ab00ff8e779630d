package com.alletia.meemo.utils

import android.content.Context

/** The older name of ScreenScaleUtil.scaleByScreenWidth; ref is not used. */
object ScaleUtil {
    fun scaleSize(ref: Int, ctx: Context, size: Int, scale: Float = 1f): Int =
        ScreenScaleUtil.scaleByScreenWidth(size, ctx, scale)
}
