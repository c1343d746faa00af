/*
 * Fetches mixlist items through a MixlistStrategy, shows them in this paginated recycler with a
 * GameListAdapter built from the given holder factory, and turns the fetch outcome into a
 * MixlistResult.
 */
package com.brinetia.loyaltyplaymixlist.mixlist

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.GameListAdapter
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistStrategy
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory

class TelvoLioMixlist(context: Context, attrs: AttributeSet) : SmoothPaginatedRecycler(context, attrs) {

    // main mixlist
    suspend fun loadMixlist(uid: String, strategy: MixlistStrategy, factory: MixlistHolderFactory): MixlistResult {
        // Suspends until the strategy finishes, and the returned items are shown even when the
        // outcome is a VPN, root or offline result.
        val(newItems, result) = strategy.loadMixlist(context, uid)

        // Each call creates a new layout manager and adapter, replacing any set by an earlier
        // call.
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)
        val adapter = GameListAdapter(this, factory)
        adapter.replaceItems(newItems)
        this.adapter = adapter

        // Detection and offline outcomes take priority over the item count, and any other outcome
        // becomes HAS_GAMES or NO_GAMES depending on whether the list is empty.
        return when (result) {
            MixlistStrategy.FetchGamesResult.VPN_DETECTED -> MixlistResult.VPN_DETECTED
            MixlistStrategy.FetchGamesResult.ROOT_DETECTED -> MixlistResult.ROOT_DETECTED
            MixlistStrategy.FetchGamesResult.OFFLINE -> MixlistResult.OFFLINE
            else -> if (newItems.isNotEmpty()) MixlistResult.HAS_GAMES else MixlistResult.NO_GAMES
        }
    }

    /**
     * For each constant, type holds the same number as its ordinal.
     */
    enum class MixlistResult(val type: Int) {
        HAS_GAMES(0),
        NO_GAMES(1),
        VPN_DETECTED(2),
        ROOT_DETECTED(3),
        OFFLINE(4)
    }
}
