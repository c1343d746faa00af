/*
 * Holds a mutable list of games and finds one by package number.
 */
package app.game

import java.util.ArrayList

abstract class GameList2<T : Game2>() {
    val games: MutableList<T> = ArrayList()

    fun findGameByPid(pid: String): T? {
        return games.find {
            it.packageNumber == pid
        }
    }
}
