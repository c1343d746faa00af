/*
 * RecyclerView that calls getMoreItems when the user nears the end of the list. This is checked
 * both from touch interception and from scroll callbacks. The two paths share a one-second
 * throttle through mLastGet. Nothing is fetched until getMoreItems is set. On scroll, it also asks
 * a PaginatedAdapter to trim its list.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class PaginatedRecycler(context: Context, attrs: AttributeSet): RecyclerView(context, attrs) {

    /**
     * Shared by both paths, so a fetch started by touch blocks a scroll fetch for 1000 ms.
     */
    private var mLastGet: Long = 0

    var getMoreItems: (() -> Unit)? = null
    var allowFetchOnTouch = false

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        getMoreItems ?: return super.onInterceptTouchEvent(e)

        // With allowFetchOnTouch set, any action, including a down, runs the end-of-list check.
        if (e?.action == MotionEvent.ACTION_MOVE || allowFetchOnTouch) {

            val time = System.currentTimeMillis()

            if (time - mLastGet < 1000) return super.onInterceptTouchEvent(e)

            val lastCompletelyVisible = (layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0

            adapter?.let {
                // With 20 items, this fires only when position 19 is fully visible. Without a
                // LinearLayoutManager, the position is 0.
                if (lastCompletelyVisible > it.itemCount - 2) {
                    mLastGet = time
                    getMoreItems?.invoke()
                }
            }

            return super.onInterceptTouchEvent(e)
        }

        return super.onInterceptTouchEvent(e)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)

        getMoreItems ?: return
        val time = System.currentTimeMillis()

        if (time - mLastGet < 1000) return

        adapter?.let {
            val firstCompletelyVisible = (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
            val lastCompletelyVisible = (layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0
            (it as? PaginatedAdapter<*>)?.trimItems(firstCompletelyVisible)
            // With 50 items, the last fully visible position must be 41 or more, and the list must
            // not sit at its top. Trimming runs only once the throttle has passed.
            if (lastCompletelyVisible > it.itemCount - 10 && firstCompletelyVisible > 0) {
                mLastGet = time
                getMoreItems?.invoke()
            }
        }

    }
}
