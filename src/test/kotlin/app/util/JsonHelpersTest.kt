/*
 * Checks the JSON helpers' fallbacks. Wrong types, missing keys and null objects give 0, the
 * passed default, an empty string or an empty array. Nested objects are read whether they are
 * stored as JSON objects or as JSON text.
 */
package app.util

import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonHelpersTest {

    private val json = JSONObject("""{"n": 7, "s": "x", "empty": "", "nested": {"a": 1}, "text": "{\"b\": 2}"}""")

    @Test
    fun missingOrWrongValuesGiveTheDefaults() {
        assertEquals(7, optInt(json, "n"))
        // s holds a string that is not a number, so 0 is returned.
        assertEquals(0, optInt(json, "s"))
        assertEquals(0, optInt(null, "n"))
        assertEquals(5, optIntOrDefault(json, "missing", 5))
        assertEquals(9L, optLongOrDefault(json, "missing", 9))
        assertEquals("", optNonEmptyString(json, "missing"))
        // An empty string is treated the same as a missing key.
        assertEquals("", optNonEmptyString(json, "empty"))
        // A value that is not an array gives an empty array, not null.
        assertEquals(0, optJSONArray(json, "s").length())
    }

    @Test
    fun nestedObjectsParseFromObjectsAndFromText() {
        assertEquals(1, parseNestedObject(json, "nested")!!.getInt("a"))
        // text holds a string containing JSON, which is parsed into an object.
        assertEquals(2, parseNestedObject(json, "text")!!.getInt("b"))
        // A plain string that is not JSON gives null.
        assertNull(parseNestedObject(json, "s"))
    }

    @Test
    fun arrayEntriesOutOfRangeGiveEmptyText() {
        val array = JSONArray(listOf("https://a.example/1"))
        assertEquals("https://a.example/1", array.getStringAt(0))
        // An index past the end gives an empty string instead of throwing.
        assertEquals("", array.getStringAt(3))
        // the list's parser gives its defaults for a missing array too
        assertEquals("", JSONParser.getStringAt(null, 0))
        assertNull(JSONParser.getJSONObjectAt(null, 0))
    }
}
