package com.alletia.meemo.utils.net

/** Common fields of every reply body. */
open class Result {
    var code: Int = 0
    var msg: String? = null
}
