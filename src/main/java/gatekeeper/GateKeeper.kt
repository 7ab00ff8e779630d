/*
 * Holds one named boolean gate as an immutable value pair.
 */
package gatekeeper

data class GateKeeper(val name: String, val value:Boolean)
