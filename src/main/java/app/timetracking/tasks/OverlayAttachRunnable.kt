package app.timetracking.tasks

import android.app.NotificationManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.analytics.AnalyticsHolder
import app.installs.GameHolderRegistry
import com.brinetia.timetracking.TimePlay
import com.brinetia.timetracking.services.TimeService

class OverlayAttachRunnable(
    private val service: TimeService,
    private val play: TimePlay
) : Runnable {
    override fun run() {
        service.windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The window is 1x1 and takes no focus or touches, so it never blocks the app underneath.
        // FLAG_WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE for touches elsewhere.
        val params = WindowManager.LayoutParams(
            1,
            1,
            play.configuration.overlayType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

        try {
            val view = View(service)
            service.overlayView = view
            service.windowManager?.addView(service.overlayView, params)
        } catch (t: Throwable) {
            t.printStackTrace()
            // With overlayView cleared, the touch listener below is never attached after a failed
            // addView.
            service.overlayView = null
            val data = Bundle().apply {
                putString("ERROR", t.message)
                putString("TYPE", t.javaClass.simpleName)
            }
            val analytics = AnalyticsHolder.analytics
            if (analytics != null) {
                analytics.sendEvent("TIME_SERVICE_ADD_WINDOW_FAIL", data, service)
            }
        }

        // The payload is read once, when the overlay is attached, and reused for every later
        // touch.
        val payload = GameHolderRegistry.getInstance().timePlay?.configuration?.getPayload()

        val overlay = service.overlayView
        overlay?.setOnTouchListener { _, event ->
            val currentTimePlay = GameHolderRegistry.getInstance().timePlay
            if (currentTimePlay != null) {
                currentTimePlay.configuration.dispatchTouch(service, event, payload)
            }

            // An outside touch resets the idle clock and lets a new idle notification be sent.
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                service.lastInteractionTime = SystemClock.elapsedRealtime()
                service.idleNotificationSent = false

                // A touch outside the overlay counts as interaction; dismiss notification 1996
                (service.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(1996)

                // Only outside touches are reported as consumed.
                true
            } else {
                false
            }
        }
    }
}
