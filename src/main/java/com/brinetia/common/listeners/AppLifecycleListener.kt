/*
 * Keeps process-wide callback lists in the companion. When the observed lifecycle reaches ON_STOP
 * or ON_START, it runs every background or foreground callback in the order each was added.
 */
package com.brinetia.common.listeners

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleListener : LifecycleObserver {
    companion object {
        /**
         * Nothing here adds to this list, and internal visibility lets other code in the module
         * fill it.
         */
        internal val foregroundCallbacks = mutableListOf<() -> Unit>()
        private val backgroundCallbacks = mutableListOf<() -> Unit>()

        fun addOnBackground(onBackground: () -> Unit) {
            backgroundCallbacks.add(onBackground)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        for (onBackground in backgroundCallbacks) {
            onBackground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        for (onForeground in foregroundCallbacks) {
            onForeground()
        }
    }
}
