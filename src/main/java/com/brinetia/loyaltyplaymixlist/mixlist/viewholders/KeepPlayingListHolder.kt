/*
 * Row for keep-playing games backed by a KeepPlayingAdapter. Binding gives the item's game list to
 * the adapter first, so the adapter already holds that list when the parent binding runs.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.view.View
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.KeepPlayingAdapter
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistListItem

abstract class KeepPlayingListHolder(parent: View, factory: MixlistHolderFactory) : MixlistListHolder(parent, factory) {

    override val adapter = KeepPlayingAdapter(parent.context, factory)

    override fun bind(item: MixlistListItem) {
        adapter.gameList = item.gameList
        super.bind(item)
    }
}
