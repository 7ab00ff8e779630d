/*
 * Checks that GateKeeperRegistry keeps one list per app, with each put replacing it whole.
 */
package gatekeeper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GateKeeperRegistryTest {

    @Test
    fun putReplacesTheWholeSetAndTellsNeverRegisteredFromEmpty() {
        val registry = GateKeeperRegistry()
        assertNull(registry.getGateKeepers("app"))

        registry.putGateKeepers("app", listOf(GateKeeper("a", true), GateKeeper("b", false), GateKeeper("a", false)))
        // Duplicate names keep the last entry: a comes true then false, and only false stays.
        assertEquals(setOf(GateKeeper("a", false), GateKeeper("b", false)), registry.getGateKeepers("app")!!.toSet())

        registry.putGateKeepers("app", listOf(GateKeeper("c", true)))
        assertEquals(listOf(GateKeeper("c", true)), registry.getGateKeepers("app"))

        // An empty put still registers the app, so the result is an empty list, not null.
        registry.putGateKeepers("app", emptyList())
        assertTrue(registry.getGateKeepers("app")!!.isEmpty())
    }
}
