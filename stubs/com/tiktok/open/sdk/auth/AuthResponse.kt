// Stand-in for the TikTok Open SDK auth response (the SDK is not served).
package com.tiktok.open.sdk.auth

class AuthResponse(
    val authCode: String,
    val errorCode: Int,
    val errorMsg: String?,
)
