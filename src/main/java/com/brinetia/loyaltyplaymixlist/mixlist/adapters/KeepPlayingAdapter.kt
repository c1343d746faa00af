/*
 * Adapter for the keep-playing row. updateGames pulls the current games of gameList from
 * GameListManager, diffs them against the shown items with GameDiffCallback, and dispatches only
 * the changes. Games whose packages appear in the list's dirty copy are reported as changed, so
 * they get rebound. Binding passes the row's nestedPosition and rowTitle to each game holder.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.adapters

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingGameHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory

class KeepPlayingAdapter(
    context: Context,
    private val factory: MixlistHolderFactory
) : ListHolderAdapter(context, factory) {

    var gameList : GameList? = null

    /**
     * Does nothing until gameList is set. oldGames is read from items without a copy here, so the
     * diff must be computed before items is cleared and refilled. dispatchUpdatesTo runs last so
     * the RecyclerView sees the new data.
     */
    fun updateGames() {
        gameList?.let {
            val oldGames = items
            val newGames = GameListManager.getGamesInList(it)
            val diffResult = DiffUtil.calculateDiff(
                GameDiffCallback(
                    oldGames,
                    newGames,
                    it.getDirtyCopy()
                )
            )
            items.clear()
            items.addAll(newGames)
            diffResult.dispatchUpdatesTo(this)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position or a null item yields VIEW_TYPE_GAME.
        return if (items.getOrNull(position)?.isEnabled() == true) {
            VIEW_TYPE_LOADER
        } else {
            VIEW_TYPE_GAME
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoaderHolder) {
            holder.startSpin()
        } else if (holder is KeepPlayingGameHolder) {
            holder.nestedPosition = nestedPosition
            holder.rowTitle = rowTitle
            holder.bindGame(items[position])
        }
    }

    /**
     * Every type other than VIEW_TYPE_LOADER gets a keep-playing holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADER -> createHorizontalLoader(parent)
            else -> factory.createKeepPlayingGameHolder(parent)
        }
    }

    class GameDiffCallback(
        private val oldGames : List<Game>,
        private val newGames : List<Game>,
        private val dirtyGames: List<String>
    ): DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldGames.size
        }

        override fun getNewListSize(): Int {
            return newGames.size
        }

        /**
         * Identity rests on packageNumber alone, so a game that changed position keeps its view
         * and is reported as a move.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldGame = oldGames[oldItemPosition]
            val newGame = newGames[newItemPosition]
            return oldGame.packageNumber == newGame.packageNumber
        }

        /**
         * Example: old [A, B], new [A, B] and dirty [B] give A as unchanged and a change event for
         * B only.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldGame = oldGames[oldItemPosition]
            val newGame = newGames[newItemPosition]
            return !dirtyGames.contains(oldGame.packageNumber) &&
                    !dirtyGames.contains(newGame.packageNumber)
        }

    }

}
