/*
 * Checks PrefsStore round trips on the Robolectric application's preferences. Scalar getters
 * return the stored value or a default. Lists and int maps are written and read back intact.
 * Malformed text stored under a map key reads as an empty map.
 */
package app.prefs

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.google.gson.reflect.TypeToken
import java.util.LinkedList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsStoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesComeBackAsStoredOrAsTheirDefaults() {
        // Nothing has been stored yet: getString returns an empty string and getInt returns the
        // default passed in.
        assertEquals("", PrefsStore.getString(context, "name"))
        assertEquals(4, PrefsStore.getInt(context, "count", 4))
        PrefsStore.putString(context, "name", "Ada")
        PrefsStore.putInt(context, "count", 2)
        PrefsStore.putLong(context, "time", 5L)
        PrefsStore.putBoolean(context, "flag", true)
        assertEquals("Ada", PrefsStore.getString(context, "name"))
        assertEquals(2, PrefsStore.getInt(context, "count"))
        assertEquals(5L, PrefsStore.getLong(context, "time"))
        assertEquals(true, PrefsStore.getBoolean(context, "flag"))
    }

    @Test
    fun listsAndMapsRoundTripAndBadJsonGivesEmpty() {
        PrefsStore.putList(context, "list", listOf("a", "b"))
        // The TypeToken tells the reader the element type. A LinkedList equals the stored list
        // because List equality compares elements.
        assertEquals(listOf("a", "b"), PrefsStore.getList(context, "list", object : TypeToken<LinkedList<String>>() {}))
        PrefsStore.putIntMap(context, "map", mapOf("x" to 1))
        assertEquals(mapOf("x" to 1), PrefsStore.getIntMap(context, "map"))
        // Malformed text is written with putString and then read as a map, so getIntMap must
        // handle the parse failure itself.
        PrefsStore.putString(context, "broken", "{not json")
        assertEquals(emptyMap<String, Int>(), PrefsStore.getIntMap(context, "broken"))
    }
}
