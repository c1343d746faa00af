package com.brinetia.common.user

import app.common.core.util.JSONParser
import org.json.JSONObject

/**
 * Represents a user with its primary information
 *
 */
open class BaseUser(jsonUser: JSONObject?) {

    /** The user's unique id. */
    val uid: String = JSONParser.parseJSONString(jsonUser, "uid")

    /** The user's device id. */
    var did: String? = null

    /** True if this user is blocked, otherwise false. */
    var blocked = JSONParser.optBoolean(jsonUser, "blocked")

    /** The user's current privacy setting. */
    var privacy: String? = JSONParser.parseJSONString(jsonUser, "privacy")

}
