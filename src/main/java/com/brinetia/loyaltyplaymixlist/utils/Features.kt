/*
 * Builds a name-to-Feature map from a JSON object whose keys are flag names. Each value is read as
 * an object carrying "is_enabled" and "params". Parsing happens once in init, and the result is
 * exposed read-only.
 */
package com.brinetia.loyaltyplaymixlist.utils

import org.json.JSONObject
import java.io.Serializable

class Features(
    jsonFeatures: JSONObject?
) : Serializable {

    /**
     * Read-only view of the same backing map, not a copy.
     */
    val featureMap: Map<String, Feature>
        get() = mFeatureMap

    private val mFeatureMap = mutableMapOf<String, Feature>()

    init {

        if (jsonFeatures != null) {
            val keys = jsonFeatures.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    val featureJSONObject =
                        JSONParser.getJSONObject(jsonFeatures, key)
                    // A key whose value is not a JSON object is skipped. A missing "is_enabled"
                    // counts as false, and missing "params" become an empty object. For example
                    // {"a":{"is_enabled":true},"b":5} keeps only "a", enabled, with {} params.
                    if (featureJSONObject != null) {
                        mFeatureMap[key] = Feature(
                            key,
                            JSONParser.getBoolean(
                                featureJSONObject,
                                "is_enabled"
                            ),
                            JSONParser.getJSONObject(featureJSONObject, "params")
                                ?: JSONObject()
                        )
                    }
                }
            }
        }
    }
}
