/*
 * Feeds CoverView synthetic touch events and checks the two things it reports. A drag reports
 * position deltas to the position listener, and a press released near where it started counts as a
 * click instead.
 */
package com.alletia.flutter.pip.view

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pip.OnPositionUpdateListener

@RunWith(RobolectricTestRunner::class)
class CoverViewTest {

    @Test
    fun dragReportsDeltasAndAPressInPlaceClicks() {
        val view = CoverView(RuntimeEnvironment.getApplication())
        val moves = mutableListOf<Pair<Float, Float>>()
        var clicks = 0
        view.setOnPositionUpdateListener(object : OnPositionUpdateListener {
            override fun onPositionUpdate(dx: Float, dy: Float) { moves += dx to dy }
        })
        view.setOnClickListener { clicks++ }
        // Each event has event time 0 and meta state 0, and is dispatched through the view's
        // normal touch path.
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 20f, 15f)
        touch(MotionEvent.ACTION_MOVE, 18f, 40f)
        touch(MotionEvent.ACTION_UP, 18f, 40f)
        // Deltas are measured from the previous event, not from the down point: (20,15) minus
        // (10,10) gives (10,5), then (18,40) minus (20,15) gives (-2,25). The up event at the last
        // position adds none.
        assertEquals(listOf(10f to 5f, -2f to 25f), moves)
        assertEquals(0, clicks)

        touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        // A 2 by 1 pixel drift between down and up still counts as a click.
        touch(MotionEvent.ACTION_UP, 52f, 51f)
        assertEquals(1, clicks)
    }
}
