/*
 * Paginated list that locks each gesture to one axis and keeps horizontal drags for itself, while
 * vertical drags pass through to its children. The axis is chosen once per gesture and stored in
 * stayHor and stayVert. Smooth scrolling via smoothScrollBy is ignored.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

class ChildSmoothPaginatedRecycler(context: Context, attrs: AttributeSet) : PaginatedRecycler(context, attrs) {

    private var mTouchSlop: Int = 0
    private var mPrevX: Float = 0f
    private var stayHor: Boolean = false
    private var stayVert: Boolean = false
    private var mPrevY: Float = 0f

    init {

        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        setScrollingTouchSlop(mTouchSlop * 2)
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {

    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {

        when (e?.action) {

            // A new gesture clears the axis lock, and stopScroll halts any running fling so it
            // cannot carry into the new touch.
            MotionEvent.ACTION_DOWN -> {
                mPrevX = e.x
                mPrevY = e.y
                stayHor = false
                stayVert = false
                stopScroll()
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = Math.abs(e.x - mPrevX)
                val dY = Math.abs(e.y - mPrevY)

                // Once an axis is locked, the same answer is returned for every later move until
                // the next down.
                if (stayHor) {
                    return true
                } else if (stayVert) {
                    return false
                } else {
                    // Distances are measured from the down point, because mPrevX and mPrevY are
                    // not updated on moves. With a slop of 8, dX 12 and dY 5 locks horizontal and
                    // intercepts.
                    if (dX > mTouchSlop && dX > dY) {
                        stayHor = true
                        return true
                    } else if (dY > mTouchSlop && dY > dX) {
                        stayVert = true
                        return false
                    }
                }
            }
        }

        // Below the slop, or with equal distances, the super class decides; it also runs the
        // page-fetch check.
        return super.onInterceptTouchEvent(e)
    }
}
