package com.alletia.meemo.utils

import android.net.Uri

object UriParser {

    /** null for blank input or one that does not parse. */
    fun parseUri(s: String?): Uri? {
        if (s.isNullOrBlank()) return null
        return try {
            Uri.parse(s)
        } catch (e: Throwable) {
            null
        }
    }

    fun getQueryParam(uri: String, key: String, default: String = ""): String = try {
        parseUri(uri)?.getQueryParameter(key) ?: default
    } catch (e: Throwable) {
        default
    }
}
