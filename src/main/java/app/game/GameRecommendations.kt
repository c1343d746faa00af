/*
 * Keeps two recommendation lists and maps a package number to a game by searching those lists,
 * then the full game list.
 */
package app.game

import java.util.ArrayList

abstract class GameRecommendations<T: Game2>(
        private val gameListManager: GameList2<T>
) {
    val moreGamesList: MutableList<T> = ArrayList()
    val keepPlayingGamesList: MutableList<T> = ArrayList()

    /**
     * Searches in a fixed order: moreGamesList, then keepPlayingGamesList, then the shared game
     * list. The first match wins, so a game found in more than one list comes back from
     * moreGamesList.
     */
    fun findGame(pid: String): T? {
        var result = moreGamesList.find { it.packageNumber == pid }
        if (result == null) {
            result = findKeepPlayingGame(pid)
        }
        if (result == null) {
            result = gameListManager.findGameByPid(pid)
        }
        return result
    }

    fun findKeepPlayingGame(pid: String?): T? {
        return keepPlayingGamesList.find { it.packageNumber == pid }
    }

    /**
     * Returns null both when no game matches and when the match is not installed.
     */
    fun findPlayableGame(pid: String): T? {
        val game = findGame(pid)?: return null
        return if (!game.isInstall) {
            null
        } else {
            game
        }
    }

    companion object {
        private const val LAST_LAUNCHED_GAME_KEY = "last_launched_game"
        private const val LAST_LAUNCHED_TIME_KEY = "last_launched_time"
        private const val GAME_LAUNCHED_PREFIX = "game_launched_"
    }
}
