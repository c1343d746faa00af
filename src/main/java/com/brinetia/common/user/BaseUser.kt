package com.brinetia.common.user

import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject

/**
 * Represents a user with its primary information
 *
 */
open class BaseUser(jsonUser: JSONObject?) {

    /** The user's unique id. */
    val uid: String = JSONParser.getString(jsonUser, "uid")

    /** The user's device id. */
    var did: String? = null

    /** True if this user is blocked, otherwise false. */
    var blocked = JSONParser.getBoolean(jsonUser, "blocked")

    /** The user's current privacy setting. */
    var privacy: String? = JSONParser.getString(jsonUser, "privacy")

}
