/*
 * Holds a player's game and player progress counters as a serializable set of mutable fields,
 * built from JSON by the nested reader. Merging sums only the four added-amount counters. The
 * reader maps short JSON keys onto fields, while session times and streaks have no key and stay at
 * zero.
 */
package app.session

import app.util.optInt
import app.util.optLongOrDefault
import java.io.Serializable
import org.json.JSONObject

class PlayerStats : Serializable {
    var engineVersion = 0
    var gameLevel = 0
    var maxGameLevel = 0
    var gameXp = 0
    var gameXpForLevel = 0
    var nextLevelUnits = 0
    var sessionStartTime = 0L
    var sessionEndTime = 0L
    var gameStreak = 0
    var playerStreak = 0
    var maxStreak = 0
    var playerXp = 0
    var playerLevel = 0
    var units = 0
    var playerXpForLevel = 0
    var totalUnitsEarned = 0
    var totalPlayerXp = 0
    var highestGameLevel = 0
    var totalGameXp = 0
    var totalTime: Long = 0
    var totalGamesPlayed = 0
    var addedGameXp = 0
    var addedPlayerXp = 0
    var addedGameLevelUnits = 0
    var addedPlayerLevelUnits = 0
    var dailyPassNewStreak = 0
    var dailyPassReward = 0
    var updateTime = 0L

    /**
     * Adds only the four added counters from other into this object and returns this for chaining.
     * A null other leaves everything unchanged. For example, addedGameXp of 5 plus 3 becomes 8,
     * and the totals and levels are not merged.
     */
    fun addStats(other: PlayerStats?): PlayerStats {
        if (other == null) {
            return this
        }
        addedGameXp += other.addedGameXp
        addedPlayerXp += other.addedPlayerXp
        addedGameLevelUnits += other.addedGameLevelUnits
        addedPlayerLevelUnits += other.addedPlayerLevelUnits
        return this
    }

    companion object {
        /**
         * EMPTY is a shared reader instance, not a stats object, so callers parse through it, as
         * in EMPTY.fromJson(json).
         */
        @JvmField
        val EMPTY: StatsJsonReader = StatsJsonReader()
    }

    class StatsJsonReader {
        /**
         * Always builds a fresh object. A null argument is parsed as an empty JSONObject, so every
         * field keeps its zero default.
         */
        fun fromJson(json: JSONObject?): PlayerStats {
            val json = json ?: JSONObject()
            val playerStats: PlayerStats = PlayerStats().apply {
                // JSONObject.optInt returns 0 when a key is absent or not numeric, so missing keys
                // never throw.
                engineVersion = json.optInt("e_ver")
                gameLevel = json.optInt("glv")
                gameXp = json.optInt("gxp")
                gameXpForLevel = json.optInt("gxpfl")
                nextLevelUnits = json.optInt("nlu")
                playerXp = json.optInt("pxp")
                playerLevel = json.optInt("plv")
                units = json.optInt("units")
                playerXpForLevel = json.optInt("pxpfl")
                updateTime = json.optLong("uts", 0L)
                totalGameXp = json.optInt("utgxp")
                highestGameLevel = json.optInt("hgl")
                totalPlayerXp = json.optInt("tpxp")
                totalGamesPlayed = json.optInt("tgp")
                totalTime = json.optLong("ttime", 0L)
                totalUnitsEarned = json.optInt("tue")
                maxGameLevel = json.optInt("mglv")
                addedGameXp = json.optInt("added_gxp")
                addedPlayerXp = json.optInt("added_pxp")
                addedGameLevelUnits = json.optInt("added_gl_units")
                addedPlayerLevelUnits = json.optInt("added_pl_units")
                dailyPassNewStreak = json.optInt("dpNewStreak")
                dailyPassReward = json.optInt("dpReward")
            }
            return playerStats
        }
    }
}
