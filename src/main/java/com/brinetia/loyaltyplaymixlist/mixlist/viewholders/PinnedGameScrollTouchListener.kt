/*
 * Sets the recycler's scroll type to SCROLL_TYPE_VIDEO whenever the attached view is touched, and
 * returns false so the touch is not consumed here.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.view.MotionEvent
import android.view.View
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler

class PinnedGameScrollTouchListener(
  private val recycler: SmoothPaginatedRecycler
) : View.OnTouchListener {
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    recycler.setScrollType(SmoothPaginatedRecycler.SCROLL_TYPE_VIDEO)
    return false
  }
}
