package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import h8.c_2

@Keep
enum class PKRewardStatus {

    /**
     * Keep declaration order, because each ordinal equals its annotation value.
     */
    @c_2("0")
    PK_REWARD_STATUS_UNKNOWN,

    @c_2("1")
    PK_REWARD_STATUS_ENABLE,

    @c_2("2")
    PK_REWARD_STATUS_DISABLE
}
