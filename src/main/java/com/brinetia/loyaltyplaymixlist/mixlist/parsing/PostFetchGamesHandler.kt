package com.brinetia.loyaltyplaymixlist.mixlist.parsing

import app.installs.ClickFailsTypeToken
import app.installs.InstalledAppsScanner
import app.prefs.PrefsStore
import app.loyalty.list.sort.GameScoreComparator

import android.content.Context

import com.google.gson.reflect.TypeToken
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.SaveGame
import com.brinetia.loyaltyplaymixlist.managers.CampaignManager
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.timetracking.models.ClickFail

import java.util.Collections
import java.util.LinkedList

object PostFetchGamesHandler {

    /**
     * Shared state, cleared and rebuilt on each processFetchedGames call.
     */
    private val keepPlayingGames = mutableListOf<Game>()
    private val moreGames = mutableListOf<Game>()
    private val campaignGames = mutableListOf<Game>()
    private var globalCampaign: Campaign? = null

    fun findGame(games: List<Game>, pid: String?): Game? =
        games.firstOrNull { it.packageNumber == pid }

    fun processFetchedGames(
        context: Context, uid: String, games: List<Game>, campaign: Campaign?
    ) {

        //start by making sure that everything is ready
        keepPlayingGames.clear()
        moreGames.clear()
        campaignGames.clear()

        games.forEach {
            if (it.isInstall) {
                GameManager.addIfAbsent(keepPlayingGames, it)
            } else {
                GameManager.addIfAbsent(moreGames, it)
            }
        }

        //remove any games in the keep playing there that are not installed
        val notInstalledList = mutableListOf<Game>()
        val appsList = InstalledAppsScanner.filterNonSystemApps(context)
        // If the scan returns null, keep playing is left as it is.
        appsList?.let { app ->
            keepPlayingGames.forEach { game ->
                val installed = app.find { game.packageNumber == it.name } != null
                if (!installed) {
                    notInstalledList.add(game)
                }
            }

            notInstalledList.forEach {
                GameManager.addIfAbsent(moreGames, it)
            }
            keepPlayingGames.removeAll(notInstalledList)
        }

        //remove games that are already in keep playing from more games
        val gamesToDeleteList = mutableListOf<Game>()
        for (retrievedKeepPlayingGame in keepPlayingGames) {
            val game: Game = findGame(
                moreGames,
                retrievedKeepPlayingGame.packageNumber
            ) ?: continue
            gamesToDeleteList.add(game)
        }

        //remove unverified games that haven't been 24 hours since the last scan of them
        val unverifiedGames: List<ClickFail> = PrefsStore.getList(
            context, "click_fail_games",
            ClickFailsTypeToken()
        )
        for (clickFailGame in unverifiedGames) {
            val mGame: Game = findGame(
                moreGames,
                clickFailGame.getPid()
            ) ?: continue
            // 86400000 ms is 24 hours. A click-failed game stays hidden only while it is not
            // installed, has the same offer id, and failed less than a day ago.
            if (!mGame.isInstall
                    && mGame.offerId == clickFailGame.getOid()
                    && (clickFailGame.getTime() + 86400000)
                > System.currentTimeMillis()
            ) {
                gamesToDeleteList.add(mGame)
            }
        }

        //delete any games that have been scanned/marked for deletion
        moreGames.removeAll(gamesToDeleteList)

        //move any installed games with the 'isInstall' status to keep playing
        val installedAppsList = InstalledAppsScanner.filterNonSystemApps(context)
        val keepPlayingList = mutableListOf<Game>()
        // Loops over a snapshot. moreGames is only changed after the loop.
        val moreGamesCopy = ArrayList(moreGames)
        moreGamesCopy.forEach { game ->
            game?.let { mGame ->
                if (mGame.isInstall
                        && !installedAppsList.isNullOrEmpty()
                        && installedAppsList.indexOfFirst { it.name == mGame.packageNumber } != -1
                ) {
                    keepPlayingList.add(mGame)
                }
            }
        }
        keepPlayingList.forEach {
            GameManager.addIfAbsent(keepPlayingGames, it)
        }
        moreGames.removeAll(keepPlayingList)

        //sort keep playing by time and more games by score
        sortListByTime(keepPlayingGames)
        Collections.sort(moreGames, GameScoreComparator)

        // Runs after moreGames is filtered and sorted but before updateCampaign takes campaign
        // games out, so the saved snapshot still includes them.
        handleNewGameBadge(context)

        //update the campaign
        updateCampaign(campaign)

        //populate the games in the manager
        games.forEach {
            GameListManager.addGame(it)
        }
        GameManager.addGames(keepPlayingGames, true)
        // An empty result keeps the previous moreDirtyGames instead of clearing it.
        if (moreGames.isNotEmpty()) {
            GameManager.moreGamesList.clear()
            GameManager.moreGamesList.addAll(moreGames)
        }
        CampaignManager.updateCampaignGames(campaignGames)
        CampaignManager.globalCampaign = globalCampaign
        GameManager.updatePinnedGame(context, uid, moreGames)
    }

    /**
     * Appends to campaignGames without clearing it and reads the lists filled by
     * processFetchedGames, so it relies on being called from there.
     */
    fun updateCampaign(campaign: Campaign?) {
        globalCampaign = campaign

        //attempt to add campaign games from both the keep playing and more games
        CampaignManager.addCampaignGames(campaignGames, keepPlayingGames)
        CampaignManager.addCampaignGames(campaignGames, moreGames)

        //organize the campaign games so that they have some sort of structure
        Collections.sort(campaignGames, GameScoreComparator)

        //remove any campaign games that are put into the individual list
        moreGames.removeAll { mGame ->
            campaignGames.any { game ->
                game.packageNumber == mGame.packageNumber
            }
        }

        //clear the campaign from the remaining more games
        moreGames.forEach {
            it.clearCampaign(null)
        }
    }

    private fun handleNewGameBadge(context: Context) {

        //setup the logic to handle the new badge
        val lastFetchGames = PrefsStore.getList<SaveGame>(
            context, "all_games_key",
            object : TypeToken<LinkedList<SaveGame>>() {}
        )
        val saveGames = PrefsStore.getList<SaveGame>(
            context, "last_fetch_games",
            object : TypeToken<LinkedList<SaveGame>>() {}
        )

        // On a first run, when either store is empty, the snapshot is saved and no game is marked
        // new.
        if (lastFetchGames.isEmpty() || saveGames.isEmpty()) {
            PrefsStore.putList(context, "last_fetch_games", SaveGame.createSaveGames(moreGames))
        } else {
            for (game in moreGames) {
                if (game.isInstall) {
                    continue
                }
                val saveGame: SaveGame? =
                    SaveGame.findSaveGame(
                        lastFetchGames,
                        game.packageNumber
                    )

                //game was seen more than three days ago so do not set it as new
                if (saveGame != null && System.currentTimeMillis() - saveGame.firstSeen > THREE_DAYS) {
                    continue
                }
                val lastFetchGame =
                    SaveGame.findSaveGame(saveGames, game.packageNumber)
                // Found in the previous fetch, the game keeps that fetch's new flag. return@let
                // yields Unit, not null, so the run block only handles games absent from the
                // previous fetch, which are new only if never seen before.
                lastFetchGame?.let {
                    if (it.isNew) {
                        game.isNew = true
                    }
                    return@let
                } ?: run {
                    if (saveGame == null) {
                        game.isNew = true
                    }
                }
            }
            PrefsStore.putList(context, "last_fetch_games", SaveGame.createSaveGames(moreGames))
        }

        //save all the 'more games' to determine 'is_new'
        val gamesList = PrefsStore.getList<SaveGame>(
            context, "all_games_key",
            object : TypeToken<LinkedList<SaveGame>>() {}
        )
        for (lastFetchGame in moreGames) {
            val shouldAddGame = gamesList.find { game ->
                game.pid == lastFetchGame.packageNumber
            } == null
            // Only unseen pids are added, so the stored list never holds duplicates.
            if (!shouldAddGame) {
                continue
            }
            gamesList.add(SaveGame(lastFetchGame.packageNumber))
        }
        PrefsStore.putList(context, "all_games_key", gamesList)
    }

    fun sortListByTime(gameList: MutableList<Game>) {
        if (gameList.size > 1) {
            // Most recent lpl first. Lists of zero or one item are left as they are.
            gameList.sortByDescending {
                it.lpl
            }
        }
    }

    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
     */
    private const val THREE_DAYS = 3 * 24 * 60 * 60 * 1000L
}
