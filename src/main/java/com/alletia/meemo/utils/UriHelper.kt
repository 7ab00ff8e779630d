/*
 * Forwards to UriParser.parseUri, so blank or unparsable input gives null.
 */
package com.alletia.meemo.utils

import android.net.Uri

object UriHelper {
    fun parseUri(s: String?): Uri? = UriParser.parseUri(s)
}
