/*
 * Base for models parsed from a JSONObject. The constructor reads fields through JSONParser and
 * keeps only state, type and the status object, which is exposed read-only as status.
 */
package app.model2

import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import java.io.Serializable
import org.json.JSONObject

abstract class JsonModel(jsonObject: JSONObject?) : Serializable {
    var state: Int = 0
        protected set
    val type: Int
    @Transient
    var statusJson: JSONObject?

    val status: JSONObject?
        get() = statusJson

    init {
        JSONParser.getString(jsonObject, "name")
        JSONParser.getString(jsonObject, "fdec")
        JSONParser.getString(jsonObject, "sdec")
        JSONParser.getInt(jsonObject, "tier")
        state = JSONParser.getInt(jsonObject, "state")
        JSONParser.getInt(jsonObject, "reward")
        JSONParser.getString(jsonObject, "imgUrl")
        JSONParser.getString(jsonObject, "bgid")
        JSONParser.getString(jsonObject, "pid")
        JSONParser.getString(jsonObject, "pbgid")
        JSONParser.getString(jsonObject, "uid")
        type = JSONParser.getInt(jsonObject, "type")
        statusJson = JSONParser.getJSONObject(jsonObject, "status")
        JSONParser.getJSONObject(jsonObject, "goal")
    }
}
