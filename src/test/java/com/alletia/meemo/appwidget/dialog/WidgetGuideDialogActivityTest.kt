/*
 * Opens the widget guide dialog against a local server that serves the project's data. It checks
 * that the image set by widget_guide_url loads at its own width. It also checks that showing the
 * image and closing the dialog each send a report event.
 */
package com.alletia.meemo.appwidget.dialog

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.waitUntil
import com.alletia.meemo.utils.config.seedPbConfig
import com.alletia.meemo.utils.net.CoreNet
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.io.File

/**
 * Native graphics decode the served PNG for real, so its bitmap width can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetGuideDialogActivityTest {

    @Test
    fun showsTheGuideImageAndCloses() {
        val server = StubServer.start(0, File("stubs/server/data"))
        CoreNet.getInstance().baseUrl = server.baseUrl()
        seedPbConfig(mapOf("avatar_https" to "0", "widget_guide_url" to server.baseUrl() + "/files/widget_guide_large.png"))
        // Polls until some report/event request body contains the given text, failing once the
        // wait times out.
        fun reported(text: String) = waitUntil {
            server.requests().any { it.path == "report/event" && it.body.contains(text) }
        }

        // setup() takes the activity through create, start and resume, so its layout is built and
        // the image load has started.
        val dialog = Robolectric.buildActivity(WidgetGuideDialogActivity::class.java).setup().get()
        val guide = dialog.findViewById<ImageView>(R.id.guide_bg)!!
        waitUntil { guide.drawable is BitmapDrawable }
        assertEquals(64, (guide.drawable as BitmapDrawable).bitmap.width)
        reported("\"name\":\"guid_dialog_img\"")

        dialog.findViewById<ImageView>(R.id.cancel_btn)!!.performClick()
        // The close button ends the activity.
        assertTrue(dialog.isFinishing)
        reported("\"scence\":\"close\"")
        server.stop()
    }
}
