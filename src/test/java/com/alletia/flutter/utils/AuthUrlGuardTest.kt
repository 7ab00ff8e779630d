/*
 * Checks three pieces of auth handling under Robolectric: AuthUtil.saveGameInfo storing the launch
 * string and broadcasting only on an identity change, UrlUtil's URL rewriting and ticket masking,
 * and CrashTestGuard's dev-or-whitelist rule. Each test sets the user through
 * UserMgr.instance.init or saveGameInfo before asserting, so the order of steps inside a test
 * matters.
 */
package com.alletia.flutter.utils

import android.net.Uri
import com.alletia.flutter.crash.CrashTestGuard
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.seedPbConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthUrlGuardTest {

    @Test
    fun saveGameInfoStoresFillsAndBroadcastsOnChange() {
        val app = RuntimeEnvironment.getApplication()
        // Recomputed on each call, so it counts every auth_changed broadcast sent so far and
        // ignores other intents.
        fun sent() = shadowOf(app).broadcastIntents.filter { it.action == "com.alletia.meemo.auth_changed" }
        val sns = "meemo://sns?openId=o1&uid=u1&env=2&lang=en"
        AuthUtil.saveGameInfo(app, sns)
        assertEquals(sns, MMKVUtil.decodeString("sns_info"))
        assertEquals("u1", UserMgr.instance.uid)
        assertEquals(app.packageName, sent().single().`package`)
        // Only lang changes here; openId and uid stay the same, and the count staying at one shows
        // no broadcast is sent for it.
        AuthUtil.saveGameInfo(app, sns.replace("lang=en", "lang=fr"))
        assertEquals(1, sent().size)
        // A new openId is an identity change, so a second broadcast goes out and UserMgr takes the
        // new openid.
        AuthUtil.saveGameInfo(app, sns.replace("o1", "o2"))
        assertEquals(2, sent().size)
        assertEquals("o2", UserMgr.instance.openid)
    }

    @Test
    fun urlUtilGivesTheDocumentedUrls() {
        UserMgr.instance.init("?openId=me&ticket=tk&uid=7&env=1&accountregion=ar&lang=en&region=ir&gamePatchVer=3")
        val withId = Uri.parse("https://h/p?openId=x")
        // A URL that already has openId comes back as the same Uri object, not a rebuilt one.
        assertSame(withId, UrlUtil.ensureAuthInfo(withId))
        // Without openId, the existing uid=old is replaced and the auth fields from init follow
        // a=1 in this fixed order.
        assertEquals(
            "https://h/p?a=1&uid=7&openId=me&ticket=tk&env=1&accountregion=ar&lang=en&region=ir&gamePatchVer=3",
            UrlUtil.ensureAuthInfo(Uri.parse("https://h/p?a=1&uid=old")).toString()
        )
        // The duplicate a keys collapse into one at the first a's position, with the new value 9;
        // b keeps its place and the new key c goes last.
        assertEquals(
            "https://h/p?a=9&b=2&c=3",
            UrlUtil.rebuildWithParams(Uri.parse("https://h/p?a=1&b=2&a=5"), mapOf("a" to "9", "c" to "3")).toString()
        )
        // Any ticket value, even one letter or empty, becomes five asterisks, and the parameters
        // after it stay.
        assertEquals("p?x=1&ticket=*****&y=2", UrlUtil.maskTicketInUrl("p?x=1&ticket=abc&y=2"))
        assertEquals("p?ticket=*****", UrlUtil.maskTicketInUrl("p?ticket=e"))
        assertEquals("p?ticket=*****&y=1", UrlUtil.maskTicketInUrl("p?ticket=&y=1"))
    }

    @Test
    fun crashTestGuardPassesDevOrWhitelistedOpenidOnly() {
        // isDev=1 is allowed before any whitelist is seeded.
        UserMgr.instance.init("?openId=zz&isDev=1")
        assertTrue(CrashTestGuard.allow())
        // the config cache key follows the user's env, so seed after init
        seedPbConfig(mapOf("crash_test_whitelist" to "a1, b2,"))
        // The whitelist has spaces and a trailing comma, and b2 still matches despite its leading
        // space.
        UserMgr.instance.init("?openId=b2")
        assertTrue(CrashTestGuard.allow())
        UserMgr.instance.init("?openId=c3")
        assertFalse(CrashTestGuard.allow())
        // An empty openId is refused, even though the trailing comma leaves an empty entry in the
        // list.
        UserMgr.instance.init("?openId=")
        assertFalse(CrashTestGuard.allow())
    }
}
