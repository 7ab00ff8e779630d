/*
 * Gson reads the type codes "0", "1" and "2" into these constants; "0" is unspecified.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
enum class PKType {
    @SerializedName("0")
    PK_TYPE_UNSPECIFIED,

    @SerializedName("1")
    PK_TYPE_1V1,

    @SerializedName("2")
    PK_TYPE_4V4
}
