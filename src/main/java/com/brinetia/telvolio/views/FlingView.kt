package com.brinetia.telvolio.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * This is a view that detects swipes that goes from bottom to top (Fling up).
 */
class FlingView(context: Context, attrs: AttributeSet)
    : ConstraintLayout(context, attrs) {

    // minimumDistance of the swipe in order to be detected
    var minimumDistance: Int = (context.resources.displayMetrics.density * 50).toInt()
    // here we keep the touch start coordinates values
    private var touchStartY: Float = 0f
    // called when the fling up event is detected
    var onFlingUp: (() -> Unit)? = null

    /**
     * This method intercepts the events that will be sent to its child views. If there is any touch
     * down event registered then the touch start coordinates are saved and when the touch up event
     * is interpreted it checks if the path is over a minimum distance. If it is the case then
     * the child views will not receive this event and a new one will be emitted
     * (onTouchEvent will be called).
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?) = when(ev?.action) {
        // Returns super, so children still receive the down event.
        MotionEvent.ACTION_DOWN -> {
            touchStartY = ev.y
            super.onInterceptTouchEvent(ev)
        }
        MotionEvent.ACTION_UP -> {
            // Y grows downward, so start minus end is the upward distance; a start at 0 is never a
            // fling, since 0 is also the reset value.
            if ((touchStartY - ev.y > minimumDistance) && touchStartY > 0f) {
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        }
        else -> {
            // Move events are stolen from children once the finger is past the distance; a null
            // event counts as y 0 and never triggers this.
            if ((touchStartY - (ev?.y ?: 0f) > minimumDistance) && touchStartY > 0f) {
                true
            } else {
                super.onInterceptTouchEvent(ev)
            }
        }
    }

    /**
     * This methods listens for touch events. If there is any event of UP type then it validates
     * the gesture fits into a fling up.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?) = when(event?.action) {
        MotionEvent.ACTION_DOWN -> {
            touchStartY = event.y
            super.onTouchEvent(event)
        }
        MotionEvent.ACTION_UP -> {
            // With density 3 the default distance is 150px.
            if ((touchStartY - event.y > minimumDistance) && touchStartY > 0f) {
                onFlingUp?.invoke()
                // Reset so a later up event cannot fire onFlingUp again without a new down.
                touchStartY = 0f
            }
            super.onTouchEvent(event)
        }
        else -> super.onTouchEvent(event)
    }
}
