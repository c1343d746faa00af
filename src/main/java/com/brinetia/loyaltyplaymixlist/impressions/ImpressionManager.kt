package com.brinetia.loyaltyplaymixlist.impressions

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.util.logEvent
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A manager used to control impressions.
 */
object ImpressionManager {
    private const val IMPRESSION_ID_MACRO = "(impression_id)"
    /**
     * An impression id stays valid for 60,000 ms after creation. Within that window the impression
     * link for the pid is not sent again.
     */
    private const val IMPRESSION_WAIT = 60 * 1000L
    private const val MAX_PARAM_VALUE_LENGTH = 100
    private const val MAX_EVENT_PARAMETERS = 25
    private const val SESSION_NOT_STARTED = -1L
    private var sessionStart: Long = SESSION_NOT_STARTED
    private var impressionStrategy: ImpressionStrategy? = null
    private val impressions = mutableMapOf<String, ImpressionRecord>()
    private val impressionIds: MutableMap<String, ImpressionId> = mutableMapOf()

    /**
     * Record an impression for the given game id.
     *
     * @param gameId the given game id.
     * @param pos the position in the feed.
     */
    @Synchronized
    internal fun trackImpression(gameId: String, pos: Pair<Int, Int?>) {
        // The session begins at the first impression tracked after a reset.
        if (sessionStart == SESSION_NOT_STARTED) {
            sessionStart = System.currentTimeMillis()
        }
        val impression =
            impressions.getOrPut(gameId) { ImpressionRecord() }
        // The count rises on every call, but a repeated position is stored once because positions
        // is a set.
        impression.count++
        impression.positions.add(Pair(pos.first, pos.second))
        Log.d(
            "imp",
            "Impression tracked for game $gameId, impression $impression"
        )
    }

    /**
     * Log all impressions of the session and send them to the impression strategy if one is set.
     *
     * @param context the context.
     */
    @Synchronized
    fun sendImpressions(context: Context?) {
        if (context == null || impressions.isEmpty()) {
            return
        }
        // Without a session start the impressions are dropped instead of logged.
        if (sessionStart == SESSION_NOT_STARTED) {
            impressions.clear()
            return
        }
        Log.d(
            "imp",
            "Sending impressions and clearing. $impressions}"
        )
        val parameters = mutableListOf<Bundle>()
        var params = Bundle()
        val sessionStart = sessionStart.toString()
        val sessionEnd = System.currentTimeMillis().toString()
        params.putString("start", sessionStart)
        params.putString("end", sessionEnd)
        parameters.add(params)
        impressions.forEach {
            val impressionValue = it.value.toString()
            // Each game is logged under its id with an "o_" prefix.
            val paramKeyName = "o_${it.key}"
            val shortenedParam =
                if (impressionValue.length > MAX_PARAM_VALUE_LENGTH) {
                    // This cuts the record's text at 100 characters even if that splits an entry.
                    impressionValue.substring(0, MAX_PARAM_VALUE_LENGTH)
                } else {
                    impressionValue
                }
            // The count includes "start" and "end", so the first bundle holds 23 games. Each later
            // bundle starts with 3 entries. For example, 30 games give bundles of 25 and 9
            // entries.
            if (params.size() < MAX_EVENT_PARAMETERS) {
                params.putString(paramKeyName, shortenedParam)
            } else {
                // If the current bundle has too many parameters
                // then we start fresh in a new bundle
                params = Bundle()
                params.putString("start", sessionStart)
                params.putString("end", sessionEnd)
                params.putString(paramKeyName, shortenedParam)
                parameters.add(params)
            }
        }
        parameters.forEach { event ->
            context.logEvent("IMPRESSIONS_FOR_SESSION", event)
        }

        // The impressions are taken, cleared and the session reset under the lock; only the
        // strategy call, which suspends, runs on the IO thread. The qualified name is needed
        // because the local string sessionStart shadows the property.
        val impressionsJson = getImpressionsJson()
        impressions.clear()
        // start a new session
        this@ImpressionManager.sessionStart = SESSION_NOT_STARTED
        GlobalScope.launch(Dispatchers.IO) {
            impressionStrategy?.sendImpressions(context, impressionsJson)
        }
    }

    /**
     * Get the impression counts as json in the form of "{key: count}".
     */
    fun getImpressionsJson(): JSONObject {
        // This builds JSON from the map's toString by quoting keys and swapping "=" for ":". For
        // example, {a=3} becomes {"a":3}.
        val nestedRawHashMap = impressions.mapKeys { entry ->
            "\"${entry.key}\""
        }.mapValues { it.value.count }.toString().replace("=", ":")
        return JSONObject(nestedRawHashMap)
    }

    /**
     * Send the given impression link.
     *
     * @param context a context.
     * @param pid the pid.
     */
    fun sendImpressionLink(context: Context, pid: String) {
        val game = GameManager.findGame(pid)
        if (game != null) {
            val gameImpressionUrl = game.impressionUrl
            if (gameImpressionUrl.isNullOrEmpty()) {
                return
            }
            // if impression id is no longer valid (or doesnt exist)

            val impressionId = impressionIds[pid]
            // An id created at 1,000,000 expires at 1,060,000 and is then replaced with a new
            // UUID.
            if (impressionId == null
                || (impressionId.timestamp + IMPRESSION_WAIT <= System.currentTimeMillis())
            ) {
                impressionIds[pid] =
                    ImpressionId(pid) // create a new one
            } else {
                // impression id is still valid. Dont resend the impression link
                return
            }
            impressionIds[pid]?.let { id ->
                val impressionLink = replaceImpressionId(gameImpressionUrl, id.impressionId)
                impressionStrategy?.sendImpressionLink(context, impressionLink)
            }
        }
    }

    /**
     * Get a link with its impression id resolved.
     *
     * @return the resolved link if it could be resolved otherwise just returns the link.
     */
    fun resolveImpressionLink(link: String, pid: String): String {
        // The stored id is used whatever its age.
        val impressionId = impressionIds[pid]
        return if (impressionId != null) {
            replaceImpressionId(link, impressionId.impressionId)
        } else {
            link
        }
    }

    /**
     * Get the current impression strategy.
     *
     * @return the impression strategy or null if none is set.
     */
    fun getImpressionStrategy(): ImpressionStrategy? = impressionStrategy

    /**
     * Set the impression strategy overriding any existing ones.
     *
     * @param impressionStrategy the impression strategy
     */
    fun setImpressionStrategy(impressionStrategy: ImpressionStrategy) {
        this.impressionStrategy = impressionStrategy
    }

    /**
     * Replaces the impression id macro with the given id in the given link and returns the link.
     *
     * @param link a link
     * @param impressionId the given impression id
     */
    private fun replaceImpressionId(link: String, impressionId: String): String {
        // Every occurrence of the macro is replaced.
        return link.replace(IMPRESSION_ID_MACRO, impressionId)
    }

    class ImpressionId(val pid: String) {
        val impressionId = UUID.randomUUID().toString()
        val timestamp: Long = System.currentTimeMillis()

        /**
         * Equality and hash use only pid, so two ids for the same pid with different UUIDs are
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ImpressionId) return false
            if (pid != other.pid) return false
            return true
        }

        override fun hashCode(): Int {
            return pid.hashCode()
        }

        override fun toString(): String {
            return "ImpressionId(pid=$pid)"
        }


    }

    data class ImpressionRecord @JvmOverloads constructor(
        var count: Int = 0,
        val positions: MutableSet<Pair<Int, Int?>> = mutableSetOf()
    ) {
        /**
         * For example, count 2 with positions (0,1) and (3,null) prints {count:2,pos:[[0,1],3]}.
         */
        override fun toString(): String {
            val positionsString =
                positions.joinToString(prefix = "[", postfix = "]") { position ->
                    if (position.second != null) {
                        "[${position.first},${position.second}]"
                    } else {
                        position.first.toString()
                    }
                }
            return "{count:$count,pos:$positionsString}"
        }
    }
}
