/*
 * Binds the pinned game slot: each bind swaps in GameManager's current pinned game, when there is
 * one, and clears the timer and handler work left from the previous bind before subclasses react
 * in onPinnedGameChanged. Touches on the view set the recycler's scroll type to SCROLL_TYPE_VIDEO.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import com.brinetia.loyaltyplaymixlist.commonviews.Listception
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistGameItem
import com.brinetia.loyaltyplaymixlist.utils.Timer

open class PinnedGameHolder(view: View) : MixlistGameHolder(view), Timer, Listception {
  var campaignTimer: CountDownTimer? = null
  val handler = Handler()

  override fun bind(item: MixlistGameItem) {
    super.bind(item)
    val pinnedGame = GameManager.instance.pinnedGame?.also {
      this.item?.game = it
    }
    // Clearing first stops a rebound holder from running the old countdown; null removes every
    // pending callback and message.
    campaignTimer?.cancel()
    campaignTimer = null
    handler.removeCallbacksAndMessages(null)
    // Receives null when nothing is pinned; the item then keeps the game super.bind gave it.
    onPinnedGameChanged(pinnedGame)
  }

  open fun onPinnedGameChanged(pinnedGame: Game?) {}

  @SuppressLint("ClickableViewAccessibility")
  override fun setupRecycler(recyclerView: SmoothPaginatedRecycler) {
    view.setOnTouchListener(PinnedGameScrollTouchListener(recyclerView))
  }
}
