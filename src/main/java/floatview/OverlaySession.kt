/*
 * Adds an app-level window through WindowManager and removes it on a timer or a touch. create
 * returns null for a null context. show inflates the layout, adds it with overlay window flags
 * and, when duration is positive, schedules dismissRunnable on the main looper. dismiss cancels
 * that timer and removes the view. The view field is the state that show and dismiss share.
 */
package floatview

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.alletia.meemo.appwidget.R

/**
 * One overlay window showing [show]'s content, removed by [dismiss], after `duration` ms (none when
 * not positive) or, when cancelable, by a touch on it.
 */
class OverlaySession private constructor(private val context: Context, private val duration: Int) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val handler = Handler(Looper.getMainLooper())
    private val dismissRunnable = Runnable { dismiss() }
    private var view: View? = null

    companion object {
        fun create(context: Context?, duration: Int): OverlaySession? =
            context?.let { OverlaySession(it, duration) }
    }

    /** With checkFlag true nothing shows unless the app may draw overlays; the tag titles the window. */
    fun show(tag: String, content: String?, cancelable: Boolean, checkFlag: Boolean?, params: Map<String, Any?>) {
        // Only an explicit true checks the permission; false and null go ahead without asking
        // Settings.
        if (checkFlag == true && !Settings.canDrawOverlays(context)) return
        val v = LayoutInflater.from(context).inflate(R.layout.overlay_session, null)
        v.findViewById<TextView>(R.id.overlay_content)?.text = content
        // Not focusable, so key input stays with the app beneath; a non-cancelable overlay also
        // lets touches pass through.
        var flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        if (cancelable) {
            v.setOnClickListener { dismiss() }
        } else {
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
        // TYPE_APPLICATION_OVERLAY is required from Android O on, and older releases use the
        // deprecated TYPE_PHONE.
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            type, flags, PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.CENTER
        lp.title = tag
        windowManager.addView(v, lp)
        view = v
        if (duration > 0) handler.postDelayed(dismissRunnable, duration.toLong())
    }

    fun dismiss() {
        // Removing the callback first stops a timed dismiss from following a manual one, and
        // clearing the view makes repeat calls do nothing.
        handler.removeCallbacks(dismissRunnable)
        view?.let { windowManager.removeView(it) }
        view = null
    }
}
