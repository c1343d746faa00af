/*
 * Holds one daily-play streak badge, reading progress fields from the badge's status and the
 * shared settings from syroRenParams. rewardForDay maps a zero-based day to a reward from the
 * rewards list.
 */
package app.syroren.streak

import app.model2.JsonModel
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject

class SyroRenBadge(jsonBadge: JSONObject, syroRenParams: JSONObject) : JsonModel(jsonBadge) {
    var tPlayed = JSONParser.getInt(status, "t_played")
    var targetPerDay = JSONParser.getInt(syroRenParams, "tpd")
    var direction = JSONParser.getInt(status, "dir")
    var maxStreak = JSONParser.getInt(status, "maxStreak")
    var type2 = JSONParser.getString(syroRenParams, "type")
    var lastUpdated = JSONParser.getLong(jsonBadge, "lastUpdated", 0L)
    var rewards: List<Int>
    /**
     * Fixed at construction, so later changes to tPlayed do not update it; for example, 3 played
     * of a target of 4 gives 0.75.
     */
    val progress = tPlayed / targetPerDay.toFloat()
    /**
     * Holds only on an exact match, so a count above the target is not complete.
     */
    val complete = tPlayed == targetPerDay

    fun rewardForDay(day: Int): Int {
        return if (type2 == "weekly") {
            // For example, day 6 is week 1 and pays rewards[0], day 13 pays rewards[1], and day 5
            // is week 0 and pays 0; the index is capped at the last reward.
            val week: Int = (day + 1) / 7
            if (week > 0 && isWeekBoundary(day)) rewards[(week - 1).coerceAtMost(rewards.size - 1)] else 0
        } else {
            // Days past the end of the list reuse the last reward; for example, with three
            // rewards, day 5 pays rewards[2].
            rewards[day.coerceAtMost(rewards.size - 1)]
        }
    }

    companion object {
        // Weekly rewards are only paid on the last day of each 7-day cycle.
        private fun isWeekBoundary(day: Int): Boolean {
            return (day + 1) % 7 == 0
        }
    }

    init {
        rewards = JSONParser.getIntList(JSONParser.getJSONArray(syroRenParams, "reward"))
        JSONParser.getInt(syroRenParams, "no_dw")
    }
}
