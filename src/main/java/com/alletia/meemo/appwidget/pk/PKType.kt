package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import h8.c_2

@Keep
enum class PKType {
    /**
     * Keep declaration order, because each ordinal equals its annotation value.
     */
    @c_2("0")
    PK_TYPE_UNSPECIFIED,

    @c_2("1")
    PK_TYPE_1V1,

    @c_2("2")
    PK_TYPE_4V4
}
