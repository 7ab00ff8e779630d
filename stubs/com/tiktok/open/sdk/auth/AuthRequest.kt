// Stand-in for the TikTok Open SDK auth request (the SDK is not served).
package com.tiktok.open.sdk.auth

class AuthRequest(
    val clientKey: String,
    val scope: String,
    val redirectUri: String,
    val codeVerifier: String,
    val autoAuthDisabled: Boolean = false,
    val state: String? = null,
    val language: String? = null,
)
