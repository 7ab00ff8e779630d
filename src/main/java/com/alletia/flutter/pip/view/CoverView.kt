/*
 * A FrameLayout that turns drags into incremental position deltas for an optional listener and
 * treats a near-still release as a click. dispatchTouchEvent records the press point on down,
 * reports the change since the previous event on each move, and on up compares the release with
 * the press point.
 */
package com.alletia.flutter.pip.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.math.abs

import pip.OnPositionUpdateListener

class CoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var positionListener: OnPositionUpdateListener? = null

    private var lastX = 0f
    private var lastY = 0f

    private var downX = 0f
    private var downY = 0f

    init {
        setOnClickListener(null)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY

                downX = event.rawX
                downY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                val x = event.rawX
                val y = event.rawY

                // Deltas are relative to the previous event, not the press, so the listener must
                // add them up; a press at x 100 followed by moves to 105 and 112 gives dx 5 and
                // then 7.
                val dx = x - lastX
                val dy = y - lastY

                positionListener?.onPositionUpdate(dx, dy)
                lastX = event.rawX
                lastY = event.rawY
            }

            MotionEvent.ACTION_UP -> {
                val x = event.rawX
                val y = event.rawY

                // A release close to the press point counts as a click
                if (abs(x - downX) < 3 && abs(y - downY) < 3) {
                    performClick()
                    return false
                }

                // A drag ends here without calling super, so child views never see this up event.
                return true
            }
        }

        return super.dispatchTouchEvent(event)
    }

    fun setOnPositionUpdateListener(onPositionUpdateListener: OnPositionUpdateListener) {
        positionListener = onPositionUpdateListener
    }
}
