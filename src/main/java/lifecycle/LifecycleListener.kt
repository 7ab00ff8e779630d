/*
 * Callback that receives a page's lifecycle state name and its route.
 */
package lifecycle

interface LifecycleListener {
    fun onLifecycleEvent(state: String, route: String)
}
