/*
 * Wraps org.json getters so a missing key, a wrong type or a null container yields a default
 * instead of throwing. The defaults are "" for strings, false, 0, 0.0, an empty array, or null for
 * objects, and getString and getLong let the caller choose theirs. Each method catches only
 * JSONException, so other exceptions still reach the caller. org.json coerces where it can, so a
 * value of "true" or "12" still reads as a boolean or number.
 */
package com.brinetia.loyaltyplaymixlist.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList

object JSONParser {

    fun getString(json: JSONObject?, key: String?, defaultString: String = ""): String {
        return try {
            // The elvis default applies only when json is null. A missing key is handled by the
            // catch.
            json?.getString(key) ?: defaultString
        } catch (e: JSONException) {
            defaultString
        }
    }

    fun getBoolean(json: JSONObject?, key: String?): Boolean {
        return try {
            json?.getBoolean(key) ?: false
        } catch (e: JSONException) {
            false
        }
    }

    fun getDouble(json: JSONObject?, key: String?): Double {
        return try {
            json?.getDouble(key) ?: 0.0
        } catch (e: JSONException) {
            0.0
        }
    }

    fun getLink(json: JSONObject?, key: String?): String {
        return try {
            // A link keeps its scheme on every system version.
            json?.getString(key) ?: ""
        } catch (e: JSONException) {
            ""
        }
    }

    fun getInt(json: JSONObject?, key: String?): Int {
        return try {
            json?.getInt(key) ?: 0
        } catch (e: JSONException) {
            0
        }
    }

    /**
     * Returns null rather than an empty object, so callers such as Features can tell absence
     * apart.
     */
    fun getJSONObject(json: JSONObject?, key: String?): JSONObject? {
        if (json != null && key != null) {
            return try {
                // The value is read as text and parsed again, which yields a new object. A string
                // value holding JSON text is accepted as well.
                JSONObject(json.getString(key))
            } catch (e: JSONException) {
                null
            }

        }
        return null
    }

    /**
     * An index out of range or a null array gives "".
     */
    fun getStringAt(json: JSONArray?, location: Int): String {
        var value = ""
        try {
            value = json?.getString(location) ?: value
        } catch (e: JSONException) {
        }

        return value
    }

    fun getJSONArray(json: JSONObject?, key: String?): JSONArray {
        return if (json != null) {
            try {
                json.getJSONArray(key)
            } catch (e: JSONException) {
                JSONArray()
            }

        } else {
            JSONArray()
        }
    }

    /**
     * Reading stops at the first element that is not an int, and earlier elements are kept. For
     * example [1,2,"x",4] gives [1,2].
     */
    fun getIntList(array: JSONArray?): MutableList<Int> {
        val list: MutableList<Int> = LinkedList()
        if (array == null) {
            return list
        }
        try {
            for (index in 0 until array.length()) {
                list.add(array.getInt(index))
            }
        } catch (e: JSONException) {
            // Do nothing
        }

        return list
    }

    /**
     * Returns null for an index out of range, a non-object element or a null array.
     */
    fun getJSONObjectAt(array: JSONArray?, location: Int): JSONObject? {
        var obj: JSONObject? = null
        try {
            obj = array?.getJSONObject(location)
        } catch (e: JSONException) {
        }
        return obj
    }

    /**
     * def is returned both for a null json and for a missing or non-numeric key.
     */
    fun getLong(json: JSONObject?, key: String?, def: Long): Long {
        return try {
            json?.getLong(key) ?: def
        } catch (e: JSONException) {
            def
        }
    }
}
