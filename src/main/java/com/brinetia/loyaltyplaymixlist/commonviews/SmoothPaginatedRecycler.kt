/*
 * Paginated list that locks each gesture to one axis. It intercepts vertical drags and lets
 * horizontal drags reach its children, the opposite of ChildSmoothPaginatedRecycler.
 * setScrollType(SCROLL_TYPE_VIDEO) turns the axis locking off and leaves interception to
 * PaginatedRecycler. smoothScrollBy is ignored. The down point and the stayHor and stayVert flags
 * are shared across the events of one gesture.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

import ui.drawing.ShrinkView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.VideoView

open class SmoothPaginatedRecycler(context: Context, attrs: AttributeSet) : PaginatedRecycler(context, attrs) {

    private var mTouchSlop: Int = 0
    private var mPrevX: Float = 0f
    private var mPrevY: Float = 0f
    private var stayHor: Boolean = false
    private var stayVert: Boolean = false
    private var videoView: VideoView? = null
    private var shrinkView: ShrinkView? = null
    /**
     * 0 means axis locking is on; any value other than SCROLL_TYPE_VIDEO behaves the same way.
     */
    private var scrollType = 0

    companion object {
        const val SCROLL_TYPE_VIDEO = 1
    }

    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        setScrollingTouchSlop(mTouchSlop * 2)
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {

    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        when (scrollType) {
            // In video mode the down point and axis flags are not updated.
            SCROLL_TYPE_VIDEO -> {
                return super.onInterceptTouchEvent(e)
            }
            else -> {
                when (e?.action) {

                    // A new gesture clears the lock, and stopScroll halts a running fling.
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

                        // A horizontal lock keeps returning false, so the child receives every
                        // later horizontal move. A vertical lock keeps intercepting.
                        if (stayHor) {
                            return false
                        } else if (stayVert) {
                            return true
                        } else {
                            // With a slop of 8, dX 3 and dY 20 locks vertical. If both distances
                            // are equal and above the slop, nothing locks, and the next move is
                            // measured again.
                            if (dX > mTouchSlop && dX > dY) {
                                stayHor = true
                                return false
                            } else if (dY > mTouchSlop && dY > dX) {
                                stayVert = true
                                return true
                            }
                        }
                    }
                }

                // Down events and undecided moves go to the super class, which also runs the
                // page-fetch check.
                return super.onInterceptTouchEvent(e)
            }
        }

    }

    /**
     * The type is read on each intercepted event.
     */
    fun setScrollType(type: Int) {
        scrollType = type
    }

    fun setVideoView(videoView: VideoView) {
        this.videoView = videoView
    }

    fun setShrinkView(shrinkView: ShrinkView) {
        this.shrinkView = shrinkView
    }
}
