/*
 * Robolectric tests for two flag stores. BoolFlagStore.saveBool reads the named key from a map. It
 * stores "1" as true and "yes" as false, and it keeps the stored value when the key is absent.
 * FileFlagStore marks each set flag with a file in file_cnf under the external files folder, and
 * it refuses keys that would leave that folder.
 */
package flags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlagStoresTest {

    @Test
    fun boolFlagStoresOnlyOneAndTrueAsTrue() {
        assertTrue(BoolFlagStore.getBool("proto_quic", true))
        BoolFlagStore.saveBool("proto_quic", mapOf("proto_quic" to "1"))
        assertTrue(BoolFlagStore.getBool("proto_quic", false))
        BoolFlagStore.saveBool("proto_quic", mapOf("proto_quic" to "yes"))
        assertFalse(BoolFlagStore.getBool("proto_quic", true))
        // an absent key leaves the stored value
        BoolFlagStore.saveBool("proto_quic", mapOf("other" to "true"))
        assertFalse(BoolFlagStore.getBool("proto_quic", true))
    }

    @Test
    fun fileFlagsAreMarkerFilesAndRefuseTraversalKeys() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.getExternalFilesDir(null), "file_cnf")
        FileFlagStore.saveFileFlags(
            ctx, mapOf("file_flag_keys" to "a,b,..x", "a" to "1", "b" to "0", "..x" to "true")
        )
        assertTrue(File(dir, "a").isFile)
        assertTrue(FileFlagStore.isFlagSet(ctx, "a"))
        assertFalse(FileFlagStore.isFlagSet(ctx, "b"))
        assertFalse(File(dir, "..x").exists())
        // b, saved as 0, leaves no file and ..x is refused, so a is the folder's only entry.
        assertEquals(listOf("a"), dir.list()!!.toList())

        assertFalse(FileFlagStore.setFileFlag(ctx, "../escape", true))
        assertFalse(File(dir.parentFile, "escape").exists())
        // A traversal key must not reach a file outside the folder, and it yields the given
        // default.
        assertTrue(FileFlagStore.isFlagSet(ctx, "../a", default = true))

        assertTrue(FileFlagStore.setFileFlag(ctx, "a", false))
        assertFalse(FileFlagStore.isFlagSet(ctx, "a"))
    }
}
