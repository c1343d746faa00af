/*
 * Keeps a process-wide cache of daily-play badges for the signed-in user and decides when to
 * reload it. needsRefresh resets the cache when the user changes and reports it stale after local
 * midnight; fetchBadges calls it, then rebuilds the shared badges list from the loyalty response.
 * fetchActiveBadge compares the new badge with currentBadge to detect completion and open the
 * completion screen. getStreakCount reads currentBadge and can fall back to the streak saved in
 * preferences.
 */
package app.syroren.streak

import android.content.Context
import android.content.Intent
import app.prefs.PrefsStore
import app.network.route.RouteResult
import app.util.executeRequest
import app.installs.GameLauncher
import app.base2.ErrorDialog
import app.model2.JsonModel
import app.network.loyalty.CountFetchLambda
import app.network.loyalty.LoyaltyRepository
import user.profile.UserProfileUpdater
import app.rewards.ledger.RewardLedgerRepository
import com.brinetia.telvolio.R
import com.brinetia.telvolio.syroren.SyroRenCompleteActivity
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import kotlinx.coroutines.Dispatchers
import org.apache.commons.lang3.time.DateUtils
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/** Fetches and caches daily-play badges, and routes to the completion screen when one finishes. */
object SyroRenManager {
    /**
     * Any real uid differs from this starting value, so the first check clears the cache for that
     * user.
     */
    var cachedUserId: String? = "placeholder"
    /**
     * Zero is before any midnight, so the first call always reports stale.
     */
    private var lastFetchTime = 0L
    
    internal val badges: MutableList<JsonModel> = ArrayList()
    internal var currentBadge: SyroRenBadge? = null

    /** True if the cached badges are stale (new day, user change, or empty). */
    fun needsRefresh(context: Context): Boolean {
        val user = UserProfileUpdater.instance.getUser(context) ?: return false
        val userId = user.uid ?: return false

        // Clearing currentBadge as well keeps the completion check in fetchActiveBadge from
        // comparing one user's badge with another's.
        if (userId != cachedUserId) {
            synchronized(this) {
                cachedUserId = userId
                badges.clear()
                currentBadge = null
            }
        }
        // Local midnight today. A fetch made before it is stale.
        val today = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, 0)
        }
        val nextUpdate = today.getTimeInMillis()

        // For example, a fetch at 23:50 yesterday is earlier than today's midnight, so the cache
        // is reloaded.
        return (lastFetchTime < nextUpdate || badges.isEmpty())
    }
    
    // No @Synchronized here: a lock can't be held across the request's suspension.
    suspend fun fetchBadges(context: Context): List<JsonModel> {
        val user = UserProfileUpdater.instance.getUser(context) ?: return emptyList()
        if (!needsRefresh(context)) {
            return badges
        }
        // The list is emptied before the request, so after a failure it stays empty and the next
        // needsRefresh call reports stale.
        badges.clear()

        val result = executeRequest(LoyaltyRepository.instance.client, context, Dispatchers.IO, CountFetchLambda())
        when (result) {
            is RouteResult.Failure -> {
                // lastFetchTime is left unchanged here, so the next call retries.
                ErrorDialog(context, result.domain, result.message, result.code)
                return emptyList()
            }
            is RouteResult.Success -> {
                val response = result.data
                if (response != null) {
                    val userBadges = JSONParser.getJSONArray(response, "userBadges")
                    val params = JSONParser.getJSONObject(response, "syroRenParams") ?: JSONObject()
                    for (index in 0 until userBadges.length()) {
                        val badgeJson = JSONParser.getJSONObjectAt(userBadges, index) ?: JSONObject()
                        // Only type 5 entries become badges and all others are dropped, which is
                        // why the cast below cannot fail.
                        val model: JsonModel? = if (JSONParser.getInt(badgeJson, "type") == 5) {
                            SyroRenBadge(badgeJson, params)
                        } else {
                            null
                        }
                        if (model != null) {
                            badges.add(model)
                            val streakBadge = model as SyroRenBadge
                            // Saves the streak per uid for getStreakCount's fallback; with several
                            // type 5 entries, the last one wins.
                            PrefsStore.instance.putInt(context, "daily_play_streak${user.uid}", streakBadge.direction)
                        }
                    }
                    // Set only when the response had data, so a null body returns an empty list
                    // and the next call fetches again.
                    lastFetchTime = System.currentTimeMillis()
                    // Returns the shared list itself, so a later clear or refill is visible to
                    // callers holding it.
                    return badges
                }
            }
        }
        return emptyList()
    }
    
    suspend fun fetchActiveBadge(context: Context): SyroRenBadge? {
        val result = fetchBadges(context)
        val activeBadge = result.firstOrNull { it.type == 5 } as? SyroRenBadge ?: return null
        // Completion is detected only as a change from state 0 on the previous call to 1 now;
        // right after a reset, currentBadge is null and no screen is shown.
        if (activeBadge.state == 1 && currentBadge != null && currentBadge?.state == 0) {
            RewardLedgerRepository.ledgerCache.clear()
            showCompleteScreen(context, activeBadge)
        }
        // Stored on every call so the next call compares against this badge.
        currentBadge = activeBadge
        return activeBadge
    }

    private fun showCompleteScreen(context: Context, syroRenBadge: SyroRenBadge) {
        // If the app is not in the foreground or the context is not MainActivity, the badge is
        // kept on the user object instead of opening the screen.
        if (GameLauncher.instance.getForegroundPackage(context) != context.packageName || context !is MainActivity) {
            UserProfileUpdater.instance.getUser(context)?.let { user ->
                user.syroRenBadge = syroRenBadge
            }
            return
        }
        context.startActivity(
            Intent(context, SyroRenCompleteActivity::class.java)
                .putExtra("syroRenBadge", syroRenBadge))
        // Allowed here because the check above smart-casts context to MainActivity.
        context.overridePendingTransition(R.anim.telvolio_slide_from_bottom, R.anim.telvolio_nothing)
    }

    fun getStreakCount(context: Context, localUser: User, useScoreCached: Boolean): Int {
        var streak = 0
        val badge = currentBadge
        return if (badge != null) {
            // The midnight after lastUpdated. The streak counts until then, or while today's
            // target is complete.
            val tomorrow = DateUtils.ceiling(Date(badge.lastUpdated), Calendar.DATE)
            if (Date().compareTo(tomorrow) < 0 || badge.complete) {
               streak = badge.direction
            }
            streak
        } else {
            // Without a current badge, the streak stored by fetchBadges is used only on request;
            // otherwise the result is 0.
            if (useScoreCached) {
                PrefsStore.instance.getInt(context, "daily_play_streak${localUser.uid}")
            } else {
                streak
            }
        }
    }


}
