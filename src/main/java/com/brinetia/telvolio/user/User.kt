/*
 * Builds a user from JSON by mapping short keys onto counters and flags. A companion helper
 * produces a per-install bid id. createBidId tries TelvoLioLauncher.sessionId first, then the
 * stored "telvolio_instance_id". Only when both are missing does it generate a UUID, which it
 * caches in memory and persists.
 */
package com.brinetia.telvolio.user

import android.content.Context
import app.prefs.PrefsStore
import app.telvolio.launch.TelvoLioLauncher
import app.syroren.streak.SyroRenBadge
import com.brinetia.common.user.BaseUser
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User : BaseUser {
    val hostUserId: String
    var credits: Int
    var countries: JSONArray
    var totalTime: Long
    var totalGXP: Int
    var totalGames: Int
    var highestLevel: Int
    var totalUnits: Int
    var isTos: Boolean
    var isSaged: Boolean
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    var syroRenBadge: SyroRenBadge? = null

    companion object {
        fun createBidId(context: Context): String {
            var bidId: String?

            synchronized(TelvoLioLauncher) {
                bidId = TelvoLioLauncher.sessionId
                if (bidId == null) {
                    val store = PrefsStore
                    var storeBidId = store.getString(context, "telvolio_instance_id")

                    // An empty stored string counts as no id yet.
                    if (storeBidId.isEmpty()) {
                        storeBidId = UUID.randomUUID().toString()
                        bidId = storeBidId
                        TelvoLioLauncher.sessionId = bidId
                        store.putString(context, "telvolio_instance_id", bidId ?: "")
                    } else {
                        // An id loaded from prefs is not copied into sessionId, so later calls
                        // read prefs again.
                        bidId = storeBidId
                    }
                }
            }

            // For example, sessionId "abc" yields "bid_abc".
            return "bid_${bidId}"
        }
    }

    /**
     * Keys map as huid, credits, countries, ttime, tgxp, tgp, hgl, tue, tos and saged. Only ttime
     * has an explicit default of 0; the other fields rely on JSONParser's own defaults.
     */
    constructor(jsonUser: JSONObject?) : super(jsonUser) {
        hostUserId = JSONParser.getString(jsonUser, "huid")
        credits = JSONParser.getInt(jsonUser, "credits")
        countries = JSONParser.getJSONArray(jsonUser, "countries")
        totalTime = JSONParser.getLong(jsonUser, "ttime", 0)
        totalGXP = JSONParser.getInt(jsonUser, "tgxp")
        totalGames = JSONParser.getInt(jsonUser, "tgp")
        highestLevel = JSONParser.getInt(jsonUser, "hgl")
        totalUnits = JSONParser.getInt(jsonUser, "tue")
        isTos = JSONParser.getBoolean(jsonUser, "tos")
        isSaged = JSONParser.getBoolean(jsonUser, "saged")
    }
}
