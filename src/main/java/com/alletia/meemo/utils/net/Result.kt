package com.alletia.meemo.utils.net

/** Fields every reply body carries: code 0 is success. */
open class Result {
    var code: Int = 0
    var msg: String? = null
}
