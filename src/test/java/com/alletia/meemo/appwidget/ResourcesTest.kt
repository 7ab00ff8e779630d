/*
 * Inflates the widget guide dialog layout from the app's resources and checks that its background
 * and cancel images exist, showing that the project's resources reach Robolectric tests.
 */
package com.alletia.meemo.appwidget

import android.view.LayoutInflater
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun inflatesALayoutFromTheProjectResources() {
        val context = RuntimeEnvironment.getApplication()
        // A null parent leaves the inflated view unattached.
        val root = LayoutInflater.from(context).inflate(R.layout.widget_guide_dialog_layout, null)
        assertNotNull(root.findViewById<ImageView>(R.id.guide_bg))
        assertNotNull(root.findViewById<ImageView>(R.id.cancel_btn))
    }
}
