/*
 * Backs the mixlist recycler with a flat list of MixlistItem entries and picks a holder kind for
 * each item type through MixlistHolderFactory. The pinned game, keep-playing and boosted holders
 * are created once and cached, which lets refreshPinnedAndKeepPlaying reach them later to compare
 * the pinned package, update the keep-playing games and prune boosted games. replaceItems swaps
 * the whole list, while the boosted holder's callback and refreshPinnedAndKeepPlaying edit it in
 * place with matching item notifications.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.adapters

import android.os.Handler
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.loyaltyplaymixlist.commonviews.Listception
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionTracker
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.mixlist.TelvoLioMixlist
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistGameItem
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistItem
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistItemType
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistListItem
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.BoostedListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.PinnedGameHolder

class GameListAdapter(private val recyclerView: TelvoLioMixlist, private val factory: MixlistHolderFactory) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Order matches adapter positions, and every insertion or removal here must be followed by the
     * matching notify call.
     */
    private val mItems: MutableList<MixlistItem> = ArrayList()
    /**
     * Cached so that later requests for this view type get the same instance, and
     * refreshPinnedAndKeepPlaying reads its bound item.
     */
    private var pinnedGameHolder: PinnedGameHolder? = null
    private var keepPlayingHolder: KeepPlayingListHolder? = null
    private var boostedHolder: BoostedListHolder? = null

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position falls back to OFFER_LIST, which onCreateViewHolder handles in
        // its default list-holder branch.
        val gameItemType = mItems.getOrNull(position) ?: return MixlistItemType.OFFER_LIST.ordinal
        // The view type is the enum ordinal, which is why onCreateViewHolder compares against
        // ordinals.
        return gameItemType.type.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mItems[position]
        when (holder) {
            is MixlistListHolder -> {
                // A list holder paired with a non-list item returns here, skipping both the bind
                // and the Listception setup below.
                val gameList = (item as? MixlistListItem ?: return).gameList
                // Skips rebinding when the holder already shows a list with the same id; a holder
                // with no item yet gives null on its side and is bound.
                val isDuplicate = gameList.id == holder.item?.gameList?.id
                if (!isDuplicate) {
                    holder.bind(item)
                }
            }
            is MixlistGameHolder -> {
                if (item is MixlistGameItem) {
                    holder.bind(item)
                }
                // Tracked even when the item was not a game item and nothing was bound.
                ImpressionTracker.track(holder)
            }
            is MixlistHolder<*> -> {
                // Other holder kinds are not bound to the item here and only get onRecycled.
                holder.onRecycled()
            }
        }

        // Populate recycler view if needed (i.e. mixlist lists)
        (holder as? Listception)?.setupRecycler(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            MixlistItemType.PINNED_GAME.ordinal -> {
                // Reuses the cached holder rather than creating another, so at most one pinned
                // game holder is ever created.
                pinnedGameHolder ?: factory.createPinnedGameHolder(parent).also {
                    pinnedGameHolder = it
                }
            }
            MixlistItemType.MIXLIST_TITLE.ordinal -> {
                factory.createTitleHolder(parent)
            }
            MixlistItemType.MIXLIST_GAME.ordinal -> {
                factory.createMixlistGameHolder(parent)
            }
            MixlistItemType.KEEP_PLAYING_LIST.ordinal -> {
                keepPlayingHolder ?: factory.createKeepPlayingListHolder(parent).also {
                    keepPlayingHolder = it
                }
            }
            MixlistItemType.BOOSTED_LIST.ordinal -> {
                boostedHolder ?: factory.createBoostedListHolder(parent, {
                    // The index is looked up when the callback fires, not when the holder is
                    // created, so it reflects items added or removed since then.
                    val boostedIndex = mItems.indexOfFirst { it.type == MixlistItemType.BOOSTED_LIST }
                    if (boostedIndex >= 0) {
                        // Remove the boosted list item from the mixlist
                        Handler().post {
                            mItems.removeAt(boostedIndex)
                            notifyItemRemoved(boostedIndex)
                        }
                    }
                }).also {
                    boostedHolder = it
                }
            }
            MixlistItemType.FOOTER.ordinal -> {
                factory.createFooterHolder(parent)
            }
            MixlistItemType.COMING_SOON_LIST.ordinal -> {
                factory.createComingSoonListHolder(parent)
            }

            else -> {
                // Default to a holder that supports lists
                factory.createListHolder(parent)
            }
        }
    }

    fun replaceItems(items: List<MixlistItem>) {
        // Copies the entries into the adapter's own list and then rebinds every position.
        mItems.clear()
        mItems.addAll(items)
        notifyDataSetChanged()
    }

    fun refreshPinnedAndKeepPlaying() {
        // Check if the pinned game changed
        val pinnedGameHolder = pinnedGameHolder
        val currentPinnedPackage = pinnedGameHolder?.item?.game?.packageNumber
        val newPinnedPackage = GameManager.pinnedGame?.packageNumber
        // With no cached holder and no pinned game, both sides are null, so nothing is notified.
        val hasPinnedGameChanged = currentPinnedPackage != newPinnedPackage

        // Notify that the pinned game's status must be changed
        if (hasPinnedGameChanged) {
            val pinnedGameIndex = mItems.indexOfFirst { it.type == MixlistItemType.PINNED_GAME }
            if (pinnedGameIndex >= 0) {
                notifyItemChanged(pinnedGameIndex)
            }
        }

        val keepPlayingItem = mItems.firstOrNull { it.type == MixlistItemType.KEEP_PLAYING_LIST }
        val keepPlayingList = GameListManager.getKeepPlayingList()
        // Inserts only when the item is missing and the manager now has a list; in every other
        // case the cached keep-playing adapter is asked to update, which does nothing if no holder
        // was created.
        if (keepPlayingItem == null && keepPlayingList != null) {
            // If we didn't have the keep playing list, and now we do, then add it before all the lists or titles
            val index = mItems.indexOfFirst {
                (it is MixlistListItem && it.gameList.isKnownType) || it.type == MixlistItemType.MIXLIST_TITLE
            }
            // If there is no known-type list and no title, the keep-playing list is not added.
            // Example: items [pinned, title, list] give index 1, so the new item goes between
            // pinned and title.
            if (index >= 0) {
                mItems.add(index, MixlistListItem(MixlistItemType.KEEP_PLAYING_LIST, keepPlayingList))
                notifyItemInserted(index)
            }
        } else {
            // Update the keep playing recycler
            (keepPlayingHolder?.recycler?.adapter as? KeepPlayingAdapter)?.updateGames()
        }

        // Prune the boosted list's games
        boostedHolder?.pruneGames()

        // Called after getKeepPlayingList has already been read above for this refresh.
        GameListManager.refreshGameLists()
    }
}
