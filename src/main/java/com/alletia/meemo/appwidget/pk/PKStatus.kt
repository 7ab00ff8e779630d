/*
 * Gson reads the status codes "0" through "5" into these constants; @Keep stops shrinking from
 * removing or renaming them.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
enum class PKStatus {
    @SerializedName("0")
    PK_STATUS_UNSPECIFIED,

    @SerializedName("1")
    PK_STATUS_PREPARE,

    @SerializedName("2")
    PK_STATUS_SIGN_UP,

    @SerializedName("3")
    PK_STATUS_IN_PROGRESS,

    @SerializedName("4")
    PK_STATUS_DONE,

    @SerializedName("5")
    PK_STATUS_MATCHING
}
