/*
 * Horizontal row of boosted games that shrinks as boosts end. Its adapter builds boosted game
 * cells whose expiry callback either removes the expired package number through a posted
 * GameRemover or, when no other game remains, calls the row's callback. pruneGames does the same
 * check against the refreshed boosted list from GameListManager. The layout manager uses ratio 1f
 * for a single game and 0.97f otherwise.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mixlist.loader.GameRemover
import com.brinetia.loyaltyplaymixlist.commonviews.PercentLinearLayoutManager
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.ListHolderAdapter

abstract class BoostedListHolder(view: View, factory: MixlistHolderFactory, val callback: () -> Unit) : MixlistListHolder(view, factory) {

    override val adapter: ListHolderAdapter = object : ListHolderAdapter(view.context, factory) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when {
                viewType != VIEW_TYPE_LOADER -> factory.createBoostedGameHolder(parent) { pid ->
                    // Index of the first game other than the expired one; none left means the whole list goes
                    val index = items.indexOfFirst { it.packageNumber != pid }
                    when {
                        // With no other game left, the row callback runs. Otherwise a GameRemover
                        // for this adapter and pid is posted to a Handler on the current thread,
                        // so the removal runs after this callback returns.
                        index < 0 -> callback()
                        else -> Handler().post(GameRemover(this, pid))
                    }
                }

                else -> createHorizontalLoader(parent)
            }
        }
    }

    override fun createLayoutManager(gameList: GameList): LinearLayoutManager {
        return PercentLinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false).apply {
            setRatio(when {
                // A one-game list gets 1f; any larger list, or an empty one, gets 0.97f.
                gameList.pidsCopy.size == 1 -> 1f
                else -> 0.97f
            })
        }
    }

    fun pruneGames() {
        // A null refreshed list counts as empty and ends in the row callback.
        val pids = GameListManager.instance.refreshBoostedList()?.pidsCopy ?: emptyList()

        when {
            pids.isEmpty() -> {
                callback()
            }
            else -> {
                val games = adapter.items
                // From the end, so a removal never moves the games still to be checked.
                for (index in games.lastIndex downTo 0) {
                    val game = games[index]
                    // A game whose package number is missing from the refreshed pids is removed
                    // and notified at the same index. For example, items A, B, C with pids [A, C]
                    // remove only index 1.
                    if (pids.firstOrNull { game.packageNumber == it } == null) {
                        if (index < adapter.items.size && index >= 0) {
                            adapter.items.removeAt(index)
                        }
                        adapter.notifyItemRemoved(index)
                    }
                }
            }
        }
    }
}
