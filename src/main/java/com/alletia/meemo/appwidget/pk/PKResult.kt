/*
 * Gson reads the string codes "0" to "3" into these constants, with "0" as unspecified.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
enum class PKResult {
    @SerializedName("0")
    PK_RESULT_UNSPECIFIED,

    @SerializedName("1")
    PK_RESULT_WIN,

    @SerializedName("2")
    PK_RESULT_TIE,

    @SerializedName("3")
    PK_RESULT_LOSE
}
