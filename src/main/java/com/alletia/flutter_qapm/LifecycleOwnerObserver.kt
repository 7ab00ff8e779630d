/*
 * Turns AndroidX lifecycle events into state names and reports them, with a route, to the listener
 * currently set on LifecycleMonitor. owner and route are lateinit and must be assigned before the
 * first event arrives.
 */
package com.alletia.flutter_qapm

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import lifecycle.LifecycleMonitor

class LifecycleOwnerObserver : LifecycleEventObserver {
    lateinit var owner: LifecycleOwner
    lateinit var route: String
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The listener is looked up on every event, so while none is set, events are dropped.
        val listener = LifecycleMonitor.getListener()

        if (listener != null) {
            val state = when (event) {
                Lifecycle.Event.ON_START -> "onStart"
                // Fragments that are not visible to the user are not reported on resume/pause
                Lifecycle.Event.ON_RESUME -> {
                    if (source is Fragment && !source.userVisibleHint) return
                    "onResume"
                }
                Lifecycle.Event.ON_PAUSE -> {
                    if (source is Fragment && !source.userVisibleHint) return
                    "onPause"
                }
                Lifecycle.Event.ON_STOP -> "onStop"
                Lifecycle.Event.ON_DESTROY -> {
                    // On destroy the observer removes itself from owner's lifecycle before the
                    // event is reported.
                    owner.lifecycle.removeObserver(this)
                    "onDestroy"
                }
                else -> "onUnknown"
            }
            listener.onLifecycleEvent(state, route)
        }
    }

}
