/*
 * Keeps pending holders in a set and checks them after every scroll of a registered list and after
 * each track call.
 */
package com.brinetia.loyaltyplaymixlist.impressions

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * Watches the bound holders of the lists and records an impression once per binding, when the
 * holder first becomes impressionable; track(context) hands the session's impressions on.
 */
object ImpressionTracker {
    @JvmField val instance: ImpressionTracker = this

    private val tracked = mutableSetOf<Impressionable>()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = checkTracked()
    }

    fun startTracking(recyclerView: RecyclerView) {
        // Removing first keeps repeated calls from adding the same listener twice.
        recyclerView.removeOnScrollListener(scrollListener)
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun track(holder: Impressionable) {
        // The set keeps one entry per holder; the posted check records holders already on screen
        // without waiting for a scroll.
        tracked.add(holder)
        (holder as? RecyclerView.ViewHolder)?.itemView?.post { checkTracked() }
    }

    fun untrack(holder: Impressionable) {
        tracked.remove(holder)
    }

    fun track(context: Context) = ImpressionManager.sendImpressions(context)

    private fun checkTracked() {
        // filter copies into a new list first, so removing from the set inside the loop doesn't
        // disturb the iteration.
        tracked.filter { it.isImpressionable() }.forEach {
            tracked.remove(it)
            it.recordImpression()
        }
    }
}
