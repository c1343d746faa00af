package com.brinetia.loyaltyplaymixlist.impressions

import android.content.Context
import org.json.JSONObject

/**
 * Represents an impression strategy.
 */
abstract class ImpressionStrategy {
    /**
     * Send an impression link using the given strategy.
     *
     * @param context the context
     * @param impressionLink an impression link.
     */
    abstract fun sendImpressionLink(context: Context, impressionLink: String)

    /**
     * Send the set of impressions using the given strategy.
     *
     * @param context the context.
     * @param impressions json in the form of "{key: count}" that represents a mapping of
     * game keys to how often they were seen.
     */
    abstract suspend fun sendImpressions(context: Context, impressions: JSONObject): Any?
}
