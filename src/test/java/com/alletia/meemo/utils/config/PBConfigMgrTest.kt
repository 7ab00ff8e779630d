/*
 * Seeds a cached config reply and checks PBConfigMgr's typed lookups. These cover the
 * per-environment cache key, how stored strings read as booleans, ints, longs and doubles, and the
 * bit switches held in native_universal_cnf.
 */
package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.net.CoreNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PBConfigMgrTest {

    @Test
    fun optLookupsReadTheCachedReplyWithItsRules() {
        seedPbConfig(
            mapOf(
                "one" to "1", "yes" to "true", "other" to "yes",
                "n" to "42", "frac" to "1.5", "s" to "abc",
                // bit 3 (NET_METRICS) only: bit 0's local default (on) is replaced
                "native_universal_cnf" to "8",
            )
        )
        val mgr = PBConfigMgr.getInstance()
        assertEquals("pb_config_key_" + CoreNet.getInstance().getEnv(), mgr.cacheKey())

        // Both "1" and "true" read as true, any other present value reads as false, and a missing
        // key gives the default.
        assertTrue(mgr.optBool("one", false))
        assertTrue(mgr.optBool("yes", false))
        assertFalse(mgr.optBool("other", true))
        assertTrue(mgr.optBool("missing", true))

        assertEquals(42, mgr.optInt("n", 7))
        // A value that does not parse as the requested type falls back to the default: "1.5" is
        // not an int but does read as a double.
        assertEquals(7, mgr.optInt("frac", 7))
        assertEquals(7, mgr.optInt("s", 7))
        assertEquals(1.5, mgr.optDouble("frac", 0.0), 0.0)
        assertEquals(9L, mgr.optLong("s", 9L))
        assertEquals("abc", mgr.optString("s", ""))
        assertEquals("d", mgr.optString("missing", "d"))

        assertTrue(mgr.isSwitchOn(SwitchBit.NET_METRICS))
        assertFalse(mgr.isSwitchOn(SwitchBit.PRE_HANDLE_FLUTTER_DESTROY))
    }

    @Test
    fun noCachedReplyGivesTheDefaults() {
        // With an empty kv map, every lookup returns the default it is given.
        seedPbConfig(emptyMap())
        val mgr = PBConfigMgr.getInstance()
        assertTrue(mgr.optBool("one", true))
        assertEquals(3, mgr.optInt("n", 3))
    }
}
