/*
 * Holds the user's game lists on top of the GameList2 game store, with the "boost" and "kp" lists
 * picked out by type. setGameLists installs the lists. refreshBoostedList then prunes boosted
 * pids, and setKeepPlayingGame moves a played game to the front of the "kp" list. getGamesInList
 * and getGamesForList turn lists back into Game objects, and reset empties the lists together with
 * CampaignManager's campaign games.
 */
package com.brinetia.loyaltyplaymixlist.managers

import android.content.Context
import app.game.GameList2
import app.prefs.PrefsStore
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.data.StringEmoji

object GameListManager : GameList2<Game>() {
    @JvmField val instance: GameListManager = this


    var boostedListStringEmoji: StringEmoji? = null

    var keepPlayingStringEmoji : StringEmoji? = null

    private var boostedList: GameList? = null

    private val gameLists = arrayListOf<GameList>()

    fun reset() {
        games.clear()
        gameLists.clear()
        boostedList = null
        CampaignManager.clearCampaignGames()
    }

    fun refreshBoostedList():GameList? {
        val toRemove = arrayListOf<String>()
        // Pids are read from a copy, so removals are collected and applied in one removePids call
        // afterwards. A pid is removed when its game cannot be found or its campaign has no time
        // left.
        boostedList?.pidsCopy?.forEach {
            val game = findGameByPid(it)
            //don't remove pid if campaign is active
            if (game?.campaign?.timeLeft ?: 0L > 0L) {
                return@forEach
            }
            toRemove.add(it)
        }
        boostedList?.removePids(toRemove)

        return boostedList
    }

    fun getKeepPlayingList(): GameList? = gameLists.firstOrNull { it.type == "kp" }

    fun getActiveGameLists(): List<GameList> = gameLists.filter { it.isKnownType }

    fun setGameLists(newGameLists: List<GameList>) {
        gameLists.clear()
        gameLists.addAll(newGameLists)
        // If the new lists contain no "boost" list, the previous boosted list is kept, so only
        // reset drops it.
        boostedList = newGameLists.firstOrNull { it.type == "boost" } ?: boostedList
    }

    fun refreshGameLists() {
        gameLists.forEach {
            it.clearDirty()
        }
    }

    fun setKeepPlayingGame(context: Context, pid: String) {
        val keepPlayingList = gameLists.firstOrNull { it.type == "kp" }
        // Nothing happens when pid is not among the stored games. lpl is stamped with the current
        // time so that sorting by lpl puts this game first.
        games.firstOrNull { it.packageNumber == pid }?.let {
            it.lpl = System.currentTimeMillis()
            it.isInstall = true

            PrefsStore
                .putString(context,"last_played_game", it.packageNumber)

            if (keepPlayingList != null) {
                keepPlayingList.promotePid(it.packageNumber)
                keepPlayingList.markDirty(it.packageNumber)
            } else {
                gameLists.add(GameList.createKeepPlayingList(context, listOf(it), keepPlayingStringEmoji))
            }
        }
    }

    fun getGamesInList(list: GameList?): List<Game> {
        val result = arrayListOf<Game>()
        val listGames = list?.gamesCopy

        // A list that carries its own games is returned as is. Otherwise its pids are resolved
        // through findGameByPid, and unknown pids are skipped.
        if (!listGames.isNullOrEmpty()) {
            return listGames
        }

        list?.pidsCopy?.forEach{
            findGameByPid(it)?.let{ addedGame ->
                result.add(addedGame)
            }
        }
        return result
    }

    fun getGameListById(id: String): GameList? {
        if (id.isEmpty()) {
            return null
        }

        return gameLists.firstOrNull { it.id == id }
    }

    fun getGamesForList(gameList: GameList, games: List<Game>): List<Game> {
        val filtered = arrayListOf<Game>().also { list ->
            games.sortedByDescending { game -> game.lpl }.forEach { game ->
                addGame(game)
                // Every game is registered in the store even when addPid rejects it. Only accepted
                // games are returned, ordered with the most recently played first.
                if (gameList.addPid(game.packageNumber)) {
                    list.add(game)
                }
            }
        }
        return filtered
    }

    fun addGame(game: Game) {
        // A game is added only when no stored game shares its packageNumber.
        games.firstOrNull { it.packageNumber == game.packageNumber } ?: games.add(game)
    }

}
