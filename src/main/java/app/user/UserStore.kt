/*
 * Keeps one user of type T cached in memory and mirrored as Gson JSON under the "localUser"
 * preference key. Saving copies the privacy value of the in-memory user onto the new one unless
 * overwrite is set. Loading returns the cached user or parses the stored JSON and caches the
 * result.
 */
package app.user

import android.content.Context
import app.prefs.PrefsStore
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import com.brinetia.common.user.BaseUser

/**
 * Abstract class acting as a basis for storing the
 * customized user information in the local
 * storage device.
 */
abstract class UserStore<T: BaseUser>(private val userType: Class<T>) {

    internal var localUser: T? = null

    fun saveLocalUser(context: Context, newLocalUser: T, overwrite: Boolean = false) {
        localUser?.let {
            if (!overwrite) {
                newLocalUser.privacy = it.privacy
            }
        }
        localUser = newLocalUser
        val json = Gson().toJson(newLocalUser)
        PrefsStore.putString(context, "localUser", json)
    }

    fun getLocalUser(context: Context): T? {
        return localUser ?: try {
            val json = PrefsStore.getString(context, "localUser")
            Gson().fromJson(json, userType)
        } catch (e: Exception) {
            when (e) {
                is JsonSyntaxException,
                is MalformedJsonException -> {
                    // Malformed stored JSON yields null instead of an error; any other exception
                    // propagates.
                    null
                }
                else -> throw e
            }
        }.also {
            localUser = it
        }
    }
}
