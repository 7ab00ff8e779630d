/*
 * These have no @SerializedName, so Gson would match them by constant name.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

@Keep
enum class PKWidgetType {
    FOR_POPULARITY_PK,
    FOR_HOMESTEAD_PK,
}
