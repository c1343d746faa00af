/*
 * Keeps recommendation state on top of GameRecommendations: the keep-playing and more-games lists,
 * the pids changed in each (keepDirty, moreDirty), and a pinned game rotated per user. Pinned
 * state lives in PrefsStore under keys that buildPrefKey prefixes with the user id.
 * updatePinnedGame takes a new game set and hands off to refreshPinnedGame when the last pinned
 * game is still a candidate. recordClickFail persists failed clicks and pulls recently failed,
 * uninstalled games out of the more-games list. Each add to a dirty list is guarded by a contains
 * check, so a pid appears at most once.
 */
package com.brinetia.loyaltyplaymixlist.managers

import android.content.Context
import android.os.Bundle
import app.game.GameRecommendations
import app.installs.ClickFailsTypeToken
import app.prefs.PrefsStore
import app.util.logEvent
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.timetracking.models.ClickFail
import org.json.JSONObject

object GameManager: GameRecommendations<Game>(GameListManager) {
    @JvmField val instance: GameManager = this
    fun getInstance(): GameManager = this

    /**
     * Rotation also needs more than this many impressions, which means at least 2.
     */
    private const val MIN_PINNED_IMPRESSIONS = 1
    private const val PINNED_IMPRESSIONS = "pinned_impressions"
    /**
     * 86,400,000 ms is 24 hours, the least time between two pinned-game rotations.
     */
    private const val MIN_TIME_UNTIL_REFRESH: Long = 86_400_000L

    var pinnedGame: Game? = null
        private set

    var lastEvaluatedKey: JSONObject? = null
        private set

    private val keepDirty = arrayListOf<String>()

    private val moreDirty = arrayListOf<String>()

    private var seenAlready = false

    fun setSeenAlready(seenAlready: Boolean) {
        GameManager.seenAlready = seenAlready
    }

    /**
     * The pid is recorded once, and the game joins moreGamesList only if no entry has the same
     * packageNumber. CampaignManager calls this for uninstalled games whose campaign ended.
     */
    fun markMoreDirty(game: Game) {
        if (!moreDirty.contains(game.packageNumber)) {
            moreDirty.add(game.packageNumber)
        }
        addIfAbsent(moreGamesList, game)
    }

    fun recordClickFail(context: Context, failedClick: String) {
        // The stored list is loaded, updated in place and written back whole. A failure is matched
        // on both pid and the game's current offerId, so the same pid with a new offer starts a
        // fresh record. When findGame returns null, nothing is written.
        val clickFails = PrefsStore
            .getList(context, "click_fail_games", ClickFailsTypeToken())

        findGame(failedClick)?.let { game ->
            var clickFail = clickFails.firstOrNull { it.getPid() == failedClick && it.getOid() == game.offerId }
            if (clickFail != null) {
                clickFail.registerFail()
            } else {
                clickFail = ClickFail(failedClick, game.offerId)
                clickFails.add(clickFail)
            }

            // hide the game while its last failed click is less than a day old
            if (!game.isInstall && (clickFail.getTime() + 86_400_000L) > System.currentTimeMillis()) {
                moreGamesList.remove(game)
                if (!moreDirty.contains(failedClick)) moreDirty.add(failedClick)
            }

            PrefsStore.putList(context, "click_fail_games", clickFails)
        }
    }

    /**
     * Removal also records the pid as dirty. A pid that is not in the list changes nothing.
     */
    fun removeMoreDirtyGame(pid: String) {
        moreGamesList.firstOrNull {
            it.packageNumber == pid
        }?.let { game ->
            if (!moreDirty.contains(game.packageNumber)) moreDirty.add(game.packageNumber)
            moreGamesList.remove(game)
        }
    }

    /**
     * Clears the in-memory lists, the paging key, keepDirty and the pin, then empties the user's
     * stored already_pinned map.
     */
    fun resetForUser(context: Context, uid: String) {
        moreGamesList.clear()
        keepPlayingGamesList.clear()
        lastEvaluatedKey = null
        keepDirty.clear()
        pinnedGame = null

        clearPinnedState(context, uid)
    }

    fun refreshPinnedGame(context: Context, uid: String) {
        val alreadyPinned = HashMap(
            PrefsStore
                .getIntMap(context, buildPrefKey(uid, "already_pinned"))
        )

        val lastPinnedRefresh = PrefsStore
            .getLong(context, buildPrefKey(uid, "last_pinned_refresh"))

        val pinnedImpressions = PrefsStore
            .getInt(context, buildPrefKey(uid, PINNED_IMPRESSIONS))

        // Rotation runs when nothing is pinned, or when impressions exceed MIN_PINNED_IMPRESSIONS
        // and a full day has passed since last_pinned_refresh. For example, 2 impressions and 25
        // hours qualify, while 1 impression never does.
        if (pinnedGame == null || pinnedImpressions > MIN_PINNED_IMPRESSIONS && System.currentTimeMillis() > lastPinnedRefresh + MIN_TIME_UNTIL_REFRESH) {
            pinnedGame = null

            var firstPinnedGame: Game? = null
            // Candidates have a pinUrl and are not installed. Because the loop keeps overwriting
            // pinnedGame, the last candidate not yet in alreadyPinned wins, while firstPinnedGame
            // keeps the first candidate.
            moreGamesList.forEach {
                if (it.pinUrl.isNotEmpty() && !it.isInstall) {
                    if (firstPinnedGame == null) firstPinnedGame = it
                    if (!alreadyPinned.containsKey(it.packageNumber)) {
                        pinnedGame = it
                    }
                }
            }

            //if all games were pinned already, use a game that was already pinned
            if (pinnedGame == null) {
                // With no candidates at all, the method returns with pinnedGame left null and the
                // stored state unchanged.
                if (firstPinnedGame == null) return

                //clear since you saw all non-install pinned games
                alreadyPinned.clear()
                pinnedGame = firstPinnedGame
            }

            // The chosen game is saved as last_pinned and added to alreadyPinned. Impressions
            // reset to 0 and the refresh time is set to now, so the next rotation needs fresh
            // impressions and another day.
            pinnedGame?.let { game ->
                PrefsStore
                    .putString(context, buildPrefKey(uid, "last_pinned"), game.packageNumber)

                alreadyPinned[game.packageNumber] = 1

                PrefsStore
                    .putIntMap(context, buildPrefKey(uid, "already_pinned"), alreadyPinned)

                PrefsStore
                    .putInt(context, buildPrefKey(uid, PINNED_IMPRESSIONS), 0)

                PrefsStore.putLong(
                    context,
                    buildPrefKey(uid, "last_pinned_refresh"),
                    System.currentTimeMillis()
                )

                val bundle = Bundle()
                bundle.putString("PID", game.packageNumber)
                bundle.putString("UID", uid)
                logEvent(context, "PINNED_ROTATE_GAME", bundle)

            }
        }
    }

    /**
     * With no pinnable game, the pin is dropped. If the last pinned pid is missing from the new
     * candidates, the first candidate is pinned and alreadyPinned restarts with it alone;
     * otherwise the rotation rules in refreshPinnedGame decide.
     */
    fun updatePinnedGame(context: Context, uid: String, games: List<Game>) {
        val pinnedGames = arrayListOf<Game>()

        games.forEach {
            if (it.pinUrl.isNotEmpty() && !it.isInstall) {
                pinnedGames.add(it)
            }
        }

        val alreadyPinned = PrefsStore
            .getIntMap(context, buildPrefKey(uid, "already_pinned"))
            .toMutableMap()

        val lastPinned = PrefsStore
            .getString(context, buildPrefKey(uid, "last_pinned"))

        if (pinnedGames.isEmpty()) {
            clearPinnedState(context, uid)
            pinnedGame = null
            return
        } else if (lastPinned.isEmpty() || pinnedGames.find { it.packageNumber == lastPinned } == null) {
            clearPinnedState(context, uid)
            alreadyPinned.clear()
            pinnedGame = pinnedGames[0]
            alreadyPinned[pinnedGames[0].packageNumber] = 1

            PrefsStore
                .putIntMap(context, buildPrefKey(uid, "already_pinned"), alreadyPinned)

            PrefsStore
                .putString(context, buildPrefKey(uid, "last_pinned"), pinnedGames[0].packageNumber)

            PrefsStore.putLong(
                context,
                buildPrefKey(uid, "last_pinned_refresh"),
                System.currentTimeMillis()
            )

        } else {
            refreshPinnedGame(context, uid)
        }
    }

    /**
     * The map is read only so that an empty one can be written back under the user's
     * already_pinned key.
     */
    fun clearPinnedState(context: Context, uid: String) {

        val alreadyPinned = HashMap(
            PrefsStore
                .getIntMap(context, buildPrefKey(uid, "already_pinned"))
        )

        alreadyPinned.clear()

        PrefsStore
            .putIntMap(context, buildPrefKey(uid, "already_pinned"), alreadyPinned)
    }


    fun addGames(games: List<Game>, shouldClear: Boolean) {
        // An empty batch returns before shouldClear is checked, so it never clears the list.
        if (games.isEmpty()) {
            return
        }

        if (shouldClear) {
            keepPlayingGamesList.clear()
        }

        keepPlayingGamesList.addAll(games)
    }

    fun replaceGame(game: Game, dirty: Boolean) {
        // Only the first entry with a matching packageNumber is replaced, and with no match
        // nothing is added. When dirty, the list is re-sorted so the new game moves to its place
        // by lpl.
        for (i in keepPlayingGamesList.indices) {
            val search = keepPlayingGamesList[i]
            if (search.packageNumber == game.packageNumber) {
                keepPlayingGamesList[i] = game
                if (dirty) {
                    if (!keepDirty.contains(game.packageNumber)) keepDirty.add(game.packageNumber)
                    sortListByTime(keepPlayingGamesList)
                }
                break
            }
        }
    }

    fun addKeepDirtyGame(game: Game) {
        if (!keepDirty.contains(game.packageNumber)) keepDirty.add(game.packageNumber)
        addIfAbsent(keepPlayingGamesList, game)
    }

    fun removeKeepDirtyGame(pid: String) {
        keepPlayingGamesList.firstOrNull {
            it.packageNumber == pid
        }?.let { game ->
            if (!keepDirty.contains(pid)) keepDirty.add(pid)
            keepPlayingGamesList.remove(game)
        }
    }
    
    /**
     * For example, uid "u1" and key "last_pinned" give "u1_last_pinned", which keeps each user's
     * pinned state apart.
     */
    fun buildPrefKey(uid: String, key: String): String {
        return "${uid}_${key}"
    }

    /**
     * Sorts with the newest lpl first. Since setKeepPlayingGame stamps lpl with the current time,
     * the most recently played game leads.
     */
    fun sortListByTime(gameList: MutableList<Game>) {
        if (gameList.size > 1) {
            gameList.sortByDescending { it.lpl }
        }
    }

    /**
     * Identity is by packageNumber, so a different Game object for a pid already in the list is
     * not added.
     */
    fun addIfAbsent(games: MutableList<Game>, game: Game) {
        val alreadyExists = games.any { it.packageNumber == game.packageNumber }
        if(alreadyExists) return
        games.add(game)
    }

}
