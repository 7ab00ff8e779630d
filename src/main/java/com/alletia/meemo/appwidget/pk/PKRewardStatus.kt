/*
 * Gson reads the reward status codes "0", "1" and "2" into these constants; "0" means unknown.
 */
package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
enum class PKRewardStatus {

    @SerializedName("0")
    PK_REWARD_STATUS_UNKNOWN,

    @SerializedName("1")
    PK_REWARD_STATUS_ENABLE,

    @SerializedName("2")
    PK_REWARD_STATUS_DISABLE
}
