/*
 * Pairs a text with an emoji read from a JSON object; the GameList factory methods use it as a
 * list title.
 */
package com.brinetia.loyaltyplaymixlist.data

import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject

class StringEmoji(data: JSONObject?) {
    val text: String
    val emoji: String

    init {
        text = JSONParser.getString(data, "text")
        emoji = JSONParser.getLink(data, "emoji")
    }
}
