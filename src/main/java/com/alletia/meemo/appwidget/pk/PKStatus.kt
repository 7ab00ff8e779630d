package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import h8.c_2

@Keep
enum class PKStatus {
    /**
     * Keep declaration order, because each ordinal equals its annotation value.
     */
    @c_2("0")
    PK_STATUS_UNSPECIFIED,

    @c_2("1")
    PK_STATUS_PREPARE,

    @c_2("2")
    PK_STATUS_SIGN_UP,

    @c_2("3")
    PK_STATUS_IN_PROGRESS,

    @c_2("4")
    PK_STATUS_DONE,

    @c_2("5")
    PK_STATUS_MATCHING
}
