/*
 * Robolectric test of FloatWindowManager.show and dismiss, read back through the shadow window
 * manager. After the title and text, show takes a duration in milliseconds, a dismiss-on-touch
 * switch and a permission-check switch. The test expects one overlay per title: a second show
 * replaces the first, and the duration, a click or dismiss removes it.
 */
package overlay

import android.content.Context
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FloatWindowManagerTest {

    @Test
    fun showAddsOneOverlayThatDismissDurationOrATouchRemoves() {
        val context = RuntimeEnvironment.getApplication()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE))
        fun shown() = windows.views.filter { (it.layoutParams as WindowManager.LayoutParams).title == "tip" }
            .map { (it as TextView).text.toString() }
        val manager = FloatWindowManager.getInstance(context)

        manager.show("tip", "first", 0, false, false, emptyMap())
        assertEquals(listOf("first"), shown())
        manager.show("tip", "second", 0, false, false, emptyMap())
        assertEquals(listOf("second"), shown())
        manager.dismiss()
        assertEquals(emptyList<String>(), shown())

        manager.show("tip", "timed", 2000, false, false, emptyMap())
        // With a 2000 ms duration the overlay is still shown after 1999 ms and gone one
        // millisecond later, so removal falls exactly at the duration.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS)
        assertEquals(listOf("timed"), shown())
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), shown())

        manager.show("tip", "touch", 0, true, false, emptyMap())
        // With the touch switch set true, a click on the newest window dismisses it.
        windows.views.last().performClick()
        assertEquals(emptyList<String>(), shown())

        // Asked to check, it shows nothing without the overlay permission.
        manager.show("tip", "checked", 0, false, true, emptyMap())
        assertEquals(emptyList<String>(), shown())
    }
}
