/*
 * Stores each app id's gates in a thread-safe map keyed by gate name, and returns them as a list.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

public class GateKeeperRegistry {

    private val registry = ConcurrentHashMap<String, Map<String, GateKeeper>>()

    public fun getGateKeepers(appId: String): List<GateKeeper>? {
        val existingAppGates = registry[appId]
        if (existingAppGates == null) {
            return null
        }
        else {
            return existingAppGates.values.toList()
        }
    }

    public fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val map = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach {
            // When names repeat, the last entry in the list wins.
            map.put(it.name, it)
        }
        // Replaces any earlier set for this app id.
        registry.put(appId, map)
    }


}
