package com.alletia.meemo.utils.net

object Const {
    /** Revision of the client's network protocol and downloaded files. */
    const val REVISION = "1"
}
