// Stand-in for the TikTok Open SDK PKCE helper (the SDK is not served).
package com.tiktok.open.sdk.auth.utils

import java.security.MessageDigest
import java.security.SecureRandom

object PKCEUtils {
    private val CHARS = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    fun generateCodeVerifier(): String {
        val random = SecureRandom()
        return (1..32).map { CHARS[random.nextInt(CHARS.size)] }.joinToString("")
    }

    internal fun generateCodeChallenge(codeVerifier: String): String =
        MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
