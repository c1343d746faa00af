/*
 * Base adapter for mixlist game rows: it holds Game items from PaginatedAdapter, binds game
 * columns and spinning loaders, and registers each bound game column with ImpressionTracker.
 * Tracking starts when the adapter is attached to a RecyclerView. Each holder is tracked on bind
 * and untracked on recycle, so the two calls stay paired.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.adapters

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionTracker
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.GameColumnViewHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory

abstract class ListHolderAdapter(
    context: Context,
    factory: MixlistHolderFactory
): PaginatedAdapter<Game>(0, factory.getDivider(context)) {

    var nestedPosition : Int ?= null
    var rowTitle : String ?= null

    /**
     * Replaces the backing list with a fresh mutable copy and redraws everything, with no per-item
     * animations.
     */
    fun replaceGames(replaceItems : List<Game>) {
        items = replaceItems.toMutableList()
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    /**
     * track runs only after the holder has its game, position and title.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GameColumnViewHolder) {
            holder.bind(items[position])
            holder.nestedPosition = nestedPosition
            holder.rowTitle = rowTitle
            ImpressionTracker.track(holder)
        } else if (holder is LoaderHolder) {
            holder.startSpin()
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is GameColumnViewHolder) ImpressionTracker.untrack(holder)
    }

    companion object {
        const val VIEW_TYPE_GAME = 0
        const val VIEW_TYPE_LOADER = 1
    }

}
