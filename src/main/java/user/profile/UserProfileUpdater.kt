/*
 * A singleton store of User objects that adds a remote refresh, a rate-limited age/gender session
 * sync and device id lookup. fetchRemoteUser delegates to loadUserWithFeatures, which saves its
 * result back through this object. syncAgeGender and resolveDeviceId both read and change the
 * inherited localUser.
 */
package user.profile

import android.content.Context
import app.network.route.RouteResult
import app.prefs.PrefsStore
import app.user.UserStore
import app.util.logEvent
import app.network.loyalty.LoyaltyRepository
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserProfileUpdater : UserStore<User>(User::class.java) {
    @JvmField val instance: UserProfileUpdater = this
    fun getInstance(): UserProfileUpdater = this
    fun getUser(context: Context): User? = getLocalUser(context)
    suspend fun fetchRemoteUser(context: Context, user: User): User? = loadUserWithFeatures(context, user)


    suspend fun syncAgeGender(context: Context) {
        val user = localUser ?: return
        if (user.isSaged) return

        // The key includes the uid, so each user has a separate cooldown.
        val ageGenderCooldownKey = "ageGenderCooldown_${user.uid}"
        val cooldown = PrefsStore.getLong(context, ageGenderCooldownKey)
        val currentTime = System.currentTimeMillis()
        if (cooldown >= currentTime) return

        when (val result = LoyaltyRepository.sendSessionInfo(context)) {
            is RouteResult.Success -> {
                val saged = JSONParser.getBoolean(JSONParser.getJSONObject(result.data, "user"), "saged")
                user.isSaged = saged
                // 6 * 60 * 60 * 1000 = 21,600,000 ms, so a not-saged reply or any non-success
                // result blocks retries for six hours. A saged reply sets no cooldown because
                // isSaged then ends later calls early.
                if (!saged) PrefsStore.putLong(context, ageGenderCooldownKey, currentTime + 6 * 60 * 60 * 1000L)
            }
            else -> PrefsStore.putLong(context, ageGenderCooldownKey, currentTime + 6 * 60 * 60 * 1000L)
        }
    }

    suspend fun fetchAdvertisingId(context: Context): String = withContext(Dispatchers.Default) {
        try {
            val adInfo: AdvertisingIdClient.Info =
                AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            // A null id and any exception both give an empty string, so callers get "" instead of
            // an error.
            adInfo.id ?: ""
        } catch (e: Exception) {
            context.logEvent("DID_EXCEPTION")
            ""
        }
    }

    suspend fun resolveDeviceId(context: Context): String {
        val existing = localUser?.did ?: ""
        // A cached non-empty did is returned without calling the advertising client.
        if (existing.isNotEmpty()) return existing
        val fetched = fetchAdvertisingId(context)
        // If localUser is null, the fetched id is returned but not cached. An empty result is
        // cached but counts as missing on the next call, which fetches again.
        localUser?.did = fetched
        return fetched
    }
}
