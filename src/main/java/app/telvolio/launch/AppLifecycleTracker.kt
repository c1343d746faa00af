package app.telvolio.launch

import android.os.Handler
import com.brinetia.common.listeners.AppLifecycleListener

/**
 * Counts started and resumed TelvoLio activities to report app foreground and background to the
 * listener.
 */
object AppLifecycleTracker {
    val lifecycleListener by lazy {
        AppLifecycleListener()
    }

    var startedCount: Int = 0
    var resumedCount: Int = 0

    /**
     * Both start true, so the first onStart reports foreground.
     */
    var backgroundPending = true
    var foregroundPending = true

    /**
     * Handler() binds to the looper of the thread that first touches this object.
     */
    val mainHandler = Handler()

    val backgroundTask: Runnable = Runnable {
        // No activity was resumed since the delay started: background is pending
        if (resumedCount == 0) {
            backgroundPending = true
        }

        dispatchBackgroundIfIdle()
    }

    fun onPaused() {
        // Clamped at 0 so an unmatched pause can't make the count negative.
        resumedCount = resumedCount.dec().coerceAtLeast(0)

        // No resumed activity left: check for background after a delay
        if (resumedCount == 0) {
            // 700 ms grace: a resume within it cancels this, so moving between activities isn't
            // reported as background.
            mainHandler.postDelayed(backgroundTask, 700)
        }
    }

    fun onStopped() {
        startedCount = startedCount.dec().coerceAtLeast(0)
        dispatchBackgroundIfIdle()
    }

    fun dispatchBackgroundIfIdle() {
        // The app gets backgrounded if all activities are stopped and there is a pending background
        if (startedCount == 0 && backgroundPending) {
            lifecycleListener.onBackground()
            foregroundPending = true
        }
    }
}
