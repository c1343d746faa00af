/*
 * Wraps one Preferences DataStore in typed get and put helpers. Each typed helper builds a key of
 * the matching type and goes through getValue or putValue; the blocking variants wrap those in
 * runBlocking, so the calling thread waits for the read or edit to finish. Maps and lists are
 * stored as Gson JSON under string keys and read back as empty collections when parsing throws.
 */
package app.prefs

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.LinkedList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object PrefsStore {
    /**
     * Gives Java callers a static field holding this same object.
     */
    @JvmField val instance: PrefsStore = this


    // The data store file is named after the current process.
    val dataStoreDelegate = preferencesDataStore(
        name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The public API for the process name exists only from Android P.
            Application.getProcessName()
        } else {
            // Older releases reach the static ActivityThread method by reflection, hence the null
            // receiver.
            Class.forName("android.app.ActivityThread")
                .getDeclaredMethod("currentProcessName")
                .invoke(null) as String
        }
    )

    /**
     * Every Context reads through the same delegate, so all helpers share one DataStore file.
     */
    val Context.dataStore: DataStore<Preferences> by dataStoreDelegate

    fun getBoolean(context: Context, key: String, defaultValue: Boolean = false) : Boolean {
        return getValueBlocking(context, booleanPreferencesKey(key), defaultValue)
    }

    /**
     * Holds the calling thread until the edit has been written.
     */
    fun <T> putValueBlocking(context: Context, key: Preferences.Key<T>, value: T) = runBlocking {
        putValue(context, key, value)
    }

    fun getStringList(context: Context, key: String): List<String> {
        // The anonymous TypeToken subclass keeps the LinkedList<String> type so Gson builds String
        // elements.
        return getList(context, key, object : TypeToken<LinkedList<String>>() {})
    }

    suspend fun <T> putValue(context: Context, key: Preferences.Key<T>, value: T) {
        // edit applies the change as one transaction and suspends until it is persisted.
        context.dataStore.edit { prefs ->
            prefs[key] = value
        }
    }

    fun putString(context: Context, key: String, string: String) {
        putValueBlocking(context, stringPreferencesKey(key), string)
    }

    fun getIntMap(context: Context, key: String): Map<String, Int> {
        val map: MutableMap<String, Int> = HashMap()
        val type = object : TypeToken<Map<String, Int>>() {}.type
        try {
            // Reads the JSON written by putIntMap; any parse failure returns the empty HashMap
            // above.
            return Gson().fromJson(getString(context, key, ""), type)
        } catch (t: Throwable) {
            return map
        }
    }

    fun getInt(context: Context, key: String, defaultValue: Int = 0) : Int {
        return getValueBlocking(context, intPreferencesKey(key), defaultValue)
    }

    suspend fun removeKey(context: Context, key: String) {
        // Builds a string-typed key, the type used by putString, putIntMap and putList.
        context.dataStore.edit { prefs ->
            prefs.remove(stringPreferencesKey(key))
        }
    }

    /**
     * The default value fixes T, so getInt passes 0 and gets an Int back.
     */
    fun <T> getValueBlocking(context: Context, key: Preferences.Key<*>, defaultValue: T) : T = runBlocking {
        getValue(context, key, defaultValue)
    }

    suspend fun <T> getValue(context: Context, key: Preferences.Key<*>, defaultValue: T) : T {
        // first() takes the current snapshot and stops collecting.
        val preferences: Preferences = context.dataStore.data.first()
        // An absent key yields null, so the default is returned: getInt on an unset key gives 0.
        return preferences[key] as T? ?: defaultValue
    }

    fun getString(context: Context, key: String, defaultValue: String = "") : String {
        return getValueBlocking(context, stringPreferencesKey(key), defaultValue)
    }

    /**
     * Adds one to the stored int in a single edit, so two callers never write the same count.
     */
    suspend fun incrementInt(context: Context, key: String) {
        // An absent key counts as 0, so the first call stores 1.
        context.dataStore.edit { prefs ->
            prefs[intPreferencesKey(key)] = (prefs[intPreferencesKey(key)] ?: 0) + 1
        }
    }

    fun putInt(context: Context, key: String, value: Int) {
        putValueBlocking(context, intPreferencesKey(key), value)
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        putValueBlocking(context, booleanPreferencesKey(key), value)
    }

    fun getLong(context: Context, key: String): Long {
        // Unlike the other getters, the default is fixed at 0L.
        return getValueBlocking(context, longPreferencesKey(key), 0L)
    }

    fun putLong(context: Context, key: String, value: Long) {
        putValueBlocking(context, longPreferencesKey(key), value)
    }

    fun putIntMap(context: Context, key: String, map: Map<String, Int>) {
        // Stored under a string key, so getString on the same key returns the raw JSON.
        putString(context, key, Gson().toJson(map))
    }

    fun <T> putList(context: Context, key: String, list: List<T>) {
        // Read back through getList with a TypeToken naming the element type.
        putString(context, key, Gson().toJson(list))
    }

    fun <T> getList(context: Context, key: String, tClass: TypeToken<LinkedList<T>>) : LinkedList<T> {
        return try {
            // Any failure while reading or parsing yields a new empty LinkedList.
            Gson().fromJson(getString(context, key, ""), tClass.type)
        } catch (th: Throwable) {
            LinkedList()
        }
    }

}
