package lifecycle

/**
 * Holds the one listener page lifecycle events are forwarded to (set by the QAPM plugin, read by
 * LifecycleOwnerObserver).
 */
object LifecycleMonitor {
    @Volatile
    private var listener: LifecycleListener? = null

    fun setListener(listener: LifecycleListener?) {
        this.listener = listener
    }

    fun getListener(): LifecycleListener? = listener
}
