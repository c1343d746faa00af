/*
 * On every touch, sets the recycler's scroll type to 0 when its adapter holds more than one item,
 * otherwise SCROLL_TYPE_VIDEO; a missing adapter counts as zero items.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.view.MotionEvent
import android.view.View
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler

class MixlistListHolderAutoScrollTouchListener(
  private val recycler: SmoothPaginatedRecycler
) : View.OnTouchListener {
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    recycler.setScrollType(when {
      (recycler.adapter?.itemCount ?: 0) > 1 -> 0
      else -> SmoothPaginatedRecycler.SCROLL_TYPE_VIDEO
    })
    return false
  }
}
