/*
 * Returns a resource's entry name, or its id as a decimal string, via AppInfoUtils.
 */
package com.alletia.meemo.utils

import android.content.Context

object ResUtils {
    fun getIdName(ctx: Context, id: Int): String = AppInfoUtils.resourceName(ctx, id)
}
