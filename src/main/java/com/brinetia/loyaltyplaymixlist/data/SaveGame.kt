/*
 * Records, for each package id, whether a game was new and when the record was created, so that a
 * list of games can be snapshotted and later searched by id.
 */
package com.brinetia.loyaltyplaymixlist.data

import java.util.LinkedList

class SaveGame(val pid: String) {
    companion object {
        /**
         * Linear search that returns the first record with a matching pid, or null.
         */
        fun findSaveGame(saveGames: MutableList<SaveGame>, pid: String): SaveGame? {
            for(saveGame in saveGames) {
                if(saveGame.pid == pid)
                    return saveGame
            }
            return null
        }

        fun createSaveGames(games: MutableList<Game>): LinkedList<SaveGame> {
            val saveGames = mutableListOf<SaveGame>()
            for(item in games) {
                val save = SaveGame(item.packageNumber)
                save.isNew = item.isNew
                saveGames.add(save)
            }
            // The result is a LinkedList in the same order as games.
            return LinkedList<SaveGame>(saveGames)
        }
    }

    var isNew = false

    /**
     * Set at construction, so records made in one createSaveGames call carry nearly the same time.
     */
    val firstSeen: Long = System.currentTimeMillis()
}
