// Stand-in for the TikTok Open SDK auth entry (the SDK is not served). authorize sends the request
// to the installed TikTok app as a VIEW intent with the request in its extras; TikTok answers by
// opening the redirect URI with the query parameters code, or errCode and error.
package com.tiktok.open.sdk.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.tiktok.open.sdk.auth.utils.PKCEUtils
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil

class AuthApi(private val activity: Activity) {

    enum class AuthMethod {
        TikTokApp
    }

    fun authorize(request: AuthRequest, authMethod: AuthMethod = AuthMethod.TikTokApp): Boolean {
        val pkg = TikTokAppCheckUtil.installedPackage(activity) ?: return false
        if (request.clientKey.isEmpty() || request.scope.isEmpty() || request.redirectUri.isEmpty() ||
            request.codeVerifier.isEmpty()
        ) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).setPackage(pkg)
            .putExtra("client_key", request.clientKey)
            .putExtra("scope", request.scope.replace(" ", ""))
            .putExtra("redirect_uri", request.redirectUri)
            .putExtra("code_challenge", PKCEUtils.generateCodeChallenge(request.codeVerifier))
            .putExtra("auto_auth_disabled", request.autoAuthDisabled)
            .putExtra("state", request.state)
            .putExtra("language", request.language)
        return try {
            activity.startActivityForResult(intent, 0)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    fun getAuthResponseFromIntent(intent: Intent?, redirectUrl: String): AuthResponse? {
        val data = intent?.data ?: return null
        if (redirectUrl.isEmpty() || !data.toString().startsWith(redirectUrl)) return null
        return AuthResponse(
            data.getQueryParameter("code") ?: "",
            data.getQueryParameter("errCode")?.toIntOrNull() ?: 0,
            data.getQueryParameter("error_description") ?: data.getQueryParameter("error"),
        )
    }
}
