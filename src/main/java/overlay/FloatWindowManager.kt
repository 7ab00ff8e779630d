/*
 * Keeps one process-wide overlay manager that holds the application context and the WindowManager.
 * It keeps at most one OverlaySession at a time: show dismisses the current session before it
 * creates and shows a new one, and dismiss clears it.
 */
package overlay

import android.content.Context
import android.view.WindowManager
import floatview.OverlaySession

class FloatWindowManager private constructor( context: Context) {

    private var appContext: Context? = null
    private var windowManager: WindowManager? = null
    private var session: OverlaySession? = null

    companion object SingletonAccess {
        @Volatile
        private var instance: FloatWindowManager? = null

        /**
         * Only the first caller's context is used, and later contexts are ignored.
         */
        fun getInstance(context: Context): FloatWindowManager {
            // With double-checked locking, the volatile read skips the lock once the instance is
            // built, and the second check inside the lock stops two threads from each creating
            // one.
            var localInstance = instance
            if (localInstance == null) {
                synchronized(FloatWindowManager::class.java) {
                    if (instance == null) {
                        instance = FloatWindowManager(context.applicationContext) // 基于 Application Context
                    }
                }
                localInstance = instance
            }
            return localInstance!!

        }
    }


    init {
        appContext = if (context.applicationContext != null) context.applicationContext else context
        if (windowManager == null && appContext != null) {
            windowManager = appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
    }

    fun show(tag: String?, content: String?, duration: Int, cancelable: Boolean, checkFlag: Boolean?, params: Map<String, Any?>?){
        if(windowManager == null) return //如果windowManager未初始化
        session?.dismiss()
        session = OverlaySession.create(appContext, duration)
        session?.show(tag!!, content, cancelable, checkFlag, params!!)
    }

    fun dismiss(){
        session?.dismiss() ?: return
        session = null
    }

}
