/*
 * Runs TikTokLogin under Robolectric with a plain Activity as host and a listener that records
 * results and notifications. Login answers at once if the app's package is not installed.
 * Otherwise it starts that app with the client key, scopes and redirect URI. The answer comes back
 * as a VIEW intent on the redirect URI, handled by IMSDKTikTokProxyActivity. An auth code is
 * delivered through onNotify and an error through onResult, and the bind step copies the code
 * once.
 */
package com.tencent.imsdk.android.login.tiktok

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.tencent.imsdk.android.api.IMSDKResult
import com.tencent.imsdk.android.base.IMSDKListener
import com.tencent.imsdk.android.base.login.IMSDKLoginBase.LoginAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TikTokLoginTest {
    private val redirect = "https://localhost/tiktok/auth"
    private val results = mutableListOf<IMSDKResult>()
    private val notified = mutableListOf<Map<String, String>>()
    private val listener = object : IMSDKListener<Map<String, String>> {
        override fun onResult(result: IMSDKResult) { results += result }
        override fun onNotify(data: Map<String, String>) { notified += data }
    }
    private lateinit var activity: Activity
    private lateinit var login: TikTokLogin

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        login = TikTokLogin(activity)
    }

    /**
     * Registers the package name that login looks for, so login2Channel starts it instead of
     * answering with an error.
     */
    private fun installTikTok() =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.trill" })

    /**
     * Builds the proxy activity from a VIEW intent on the redirect URI plus the given query,
     * shaped like the reply the app sends back.
     */
    private fun redirectBack(query: String): Activity = Robolectric.buildActivity(
        IMSDKTikTokProxyActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("$redirect?$query"))
    ).create().get()

    @Test
    fun withoutTikTokTheLoginAnswers15() {
        // With no app installed, the result code is 15 and no activity is started.
        login.login2Channel(LoginAction.LOGIN, "", listener, listOf("video.list"))
        assertEquals(15, results.single().retCode)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun authorizesThenHandsTheRedirectedCodeOnAndBindCopiesItOnce() {
        installTikTok()
        login.login2Channel(LoginAction.LOGIN, "", listener, listOf("video.list"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.ss.android.ugc.trill", sent.`package`)
        assertEquals("stand-in-client-key", sent.getStringExtra("client_key"))
        // The requested scope comes first with user.info.basic appended; when no scopes are
        // passed, as in the last test, user.info.basic is the only one.
        assertEquals("video.list,user.info.basic", sent.getStringExtra("scope"))
        assertEquals(redirect, sent.getStringExtra("redirect_uri"))

        assertTrue(redirectBack("code=abc&scopes=user.info.basic").isFinishing)
        val data = notified.single()
        assertEquals("abc", data["auth_code"])
        // The notification also carries a 32-character code_verifier, the redirect URI and channel
        // 47. No result is sent on success.
        assertEquals(32, data["code_verifier"]!!.length)
        assertEquals(redirect, data["redirect_uri"])
        assertEquals("47", data["iChannel"])
        assertTrue(results.isEmpty())

        val bind = HashMap<String, String>()
        login.addExtraBindParams(bind)
        // The first bind receives the notified values minus iChannel. The second gets an empty
        // code and verifier, so the code is handed on only once.
        assertEquals(data - "iChannel", bind)
        login.addExtraBindParams(bind)
        assertEquals(mapOf("auth_code" to "", "code_verifier" to "", "redirect_uri" to redirect), bind)
    }

    @Test
    fun deniedOrCancelledGive2AndOtherErrors9999() {
        installTikTok()
        // Third-party codes -2 and -3 map to result code 2, and -1 maps to 9999. The third-party
        // code and error text pass through unchanged, and nothing is notified.
        for ((third, expected) in listOf(-2 to 2, -3 to 2, -1 to 9999)) {
            results.clear()
            login.login2Channel(LoginAction.LOGIN, "", listener)
            assertEquals("user.info.basic", shadowOf(activity).nextStartedActivity.getStringExtra("scope"))
            redirectBack("errCode=$third&error=failed")
            val result = results.single()
            assertEquals(expected, result.retCode)
            assertEquals(third, result.thirdCode)
            assertEquals("failed", result.thirdMsg)
        }
        assertTrue(notified.isEmpty())
    }
}
