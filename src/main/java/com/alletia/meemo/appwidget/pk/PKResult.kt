package com.alletia.meemo.appwidget.pk

import androidx.annotation.Keep

import h8.c_2

@Keep
enum class PKResult {
    /**
     * Keep declaration order, because each ordinal equals its annotation value.
     */
    @c_2("0")
    PK_RESULT_UNSPECIFIED,

    @c_2("1")
    PK_RESULT_WIN,

    @c_2("2")
    PK_RESULT_TIE,

    @c_2("3")
    PK_RESULT_LOSE
}
