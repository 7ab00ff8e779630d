/*
 * Helpers for Android Uri query strings: masking ticket values before logging, copying or merging
 * query parameters, and filling in auth parameters from UserMgr. ensureAuthInfo and rebuildFromUrl
 * both go through rebuildWithParams, which keeps the existing parameters in their order and lets
 * new values replace old ones.
 */
package com.alletia.flutter.utils

import android.net.Uri

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr

object UrlUtil {

    /**
     * Group 3 captures the ticket value; the leading ? or & is part of the whole match.
     */
    private val TICKET_PATTERN: Regex = "(?:[?&])(ticket)(=)([^&]*)".toRegex()

    fun maskTicketInUrl(originUrl: String?): String {
        if (originUrl == null) return ""
        // Only the value is cut off and replaced by five asterisks, so a?ticket=xyz&b=1 becomes
        // a?ticket=*****&b=1; an empty ticket still gets the asterisks.
        return originUrl.replace(TICKET_PATTERN) { matcher ->
            "${matcher.value.dropLast(matcher.groupValues[3].length)}*****"
        }
    }

    fun copyQueryParams(oldUri: Uri, targetUri: Uri): Uri {
        val keys = oldUri.queryParameterNames
        val builder = targetUri.buildUpon()
        for (key in keys) {
            // Names come from a set and getQueryParameter returns only the first value, so a
            // repeated key is copied once with its first value.
            builder.appendQueryParameter(key, oldUri.getQueryParameter(key))
        }
        return builder.build()
    }

    fun ensureAuthInfo(originURI: Uri): Uri {
        val originUrlBuilder = originURI.buildUpon()
        // A non-empty openId means auth is already present and the Uri is returned as is; the key
        // check is case-sensitive, so openid does not count.
        if (!originURI.getQueryParameter("openId").isNullOrEmpty()) {
            TLog.d("UrlUtil", "ensureAuthInfo originUrl xxxxx: ${originURI.getQueryParameter("openId")}")
            return originURI
        }
        try {
            val newParameters = mapOf(
                "openId" to UserMgr.instance.openid,
                "ticket" to UserMgr.instance.ticket,
                "uid" to UserMgr.instance.uid,
                "env" to "${UserMgr.instance.env}",
                "accountregion" to UserMgr.instance.region,
                "lang" to UserMgr.instance.lang,
                "region" to UserMgr.instance.ipRegion,
                "gamePatchVer" to UserMgr.instance.gamePatchVer,
            )
            return rebuildWithParams(originURI, newParameters)
        } catch (t: Throwable) {
            TLog.e("UrlUtil", "ensureAuthInfo error: $t")
        }
        return originUrlBuilder.build()
    }

    fun rebuildFromUrl(originalUrl: String, newParameters: Map<String, String?>): Uri {
        val originalUri = Uri.parse(originalUrl)
        return rebuildWithParams(originalUri, newParameters)
    }

    fun rebuildWithParams(originalUri: Uri, newParameters: Map<String, String?>): Uri {
        val builder = originalUri.buildUpon()
        // The query is cleared and rebuilt so that a key present in both maps appears once,
        // keeping its original position but taking the new value.
        builder.clearQuery()
        val allQueries = originalUri.queryParameterNames.mapNotNull {
            originalUri.getQueryParameter(it)?.let { value ->
                return@mapNotNull Pair(it, value)
            }
            return@mapNotNull null
        }
        val mergedParameters = allQueries.toMap(linkedMapOf<String, String?>()).apply { putAll(newParameters) }
        for (entry in mergedParameters) {
            builder.appendQueryParameter(entry.key, entry.value)
        }
        return builder.build()
    }

    fun buildWidgetGuideUri(originUrl: String): Uri? {
        try {
            return copyQueryParams(
                Uri.parse(originUrl),
                Uri.parse("/add_widget_guide")
            ).buildUpon().build()
        } catch (t: Throwable) {
            TLog.e("UrlUtil", "getWidgetGuidePage error: $t")
        }
        return null
    }

    fun getQueryParam(uri: String?, key: String): String? {
        // Null, empty or unparseable input gives null, as does a missing key.
        if (uri.isNullOrEmpty()) return null
        try {
            return Uri.parse(uri).getQueryParameter(key)
        } catch (_: Throwable) {
        }
        return null;
    }

}
