/*
 * Swipe-to-refresh container that stops intercepting for the rest of a gesture once it has moved
 * sideways past the touch slop. This lets horizontal drags reach children instead of being handled
 * as a refresh pull.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

open class SmoothSwipeRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

    private var mTouchSlop: Int = 0
    private var mPrevX: Float = 0f
    private var mStayHor: Boolean = false

    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                mPrevX = event.x
                // Cleared on every down, so each gesture is judged anew.
                mStayHor = false
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = Math.abs(event.x - mPrevX)
                // Only horizontal distance from the down point is checked. Vertical movement never
                // sets the flag, so vertical pulls still reach SwipeRefreshLayout.
                if (mStayHor) return false
                if (dX > mTouchSlop) {
                    mStayHor = true
                    return false
                }
            }
        }

        return super.onInterceptTouchEvent(event)
    }
}
