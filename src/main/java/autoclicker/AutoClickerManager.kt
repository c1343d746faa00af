/*
 * Detects installed non-system apps whose hashes appear in a server-supplied clicker list, and
 * blocks the local user when a second or different clicker is reported. Each app is identified by
 * the SHA-1 of its name followed by pid, so only hashes are compared and stored. fetchAndCheck
 * refreshes the list through the fraud API, throttled to one successful fetch per two hours.
 * checkForClicker then scans installed apps and hands the found hash to checkPid, which submits
 * it, stores the server's first and second hashes, and picks the status level. The fields are
 * mirrored in PrefsStore and restored in init.
 */
package autoclicker

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsHolder
import app.fraud.api.FraudApiHolder
import app.fraud.api.FraudCallLambda
import app.fraud.api.FraudSubmitLambda
import app.installs.InstalledAppsScanner
import app.network.route.RouteResult
import app.prefs.PrefsStore
import app.user.UserStore
import app.util.logEvent
import app.util.optJSONArray
import app.util.optNonEmptyString
import app.util2.RequestSigner
import com.brinetia.common.user.BaseUser
import com.brinetia.timetracking.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

// everything time-related is in milli seconds
class AutoClickerManager<T : BaseUser>(internal val context: Context, internal val configuration: AutoClickerConfig<T>
) : AutoClickerConfig<T> {
    /**
     * Hash of the clicker last seen installed. When it is empty, checkForClicker falls back to the
     * 30-minute periodic scan.
     */
    internal var currentClickerHash: String = ""
    /**
     * Server-reported first clicker hash ("fac"). Finding a different non-empty hash later
     * triggers blocking.
     */
    internal var firstClickerHash: String = ""
    /**
     * Server-reported second clicker hash ("sac"). Any non-empty value makes checkPid block the
     * user.
     */
    internal var secondClickerHash: String = ""
    /**
     * Server list of clicker hashes, matched against each app's name+pid hash.
     */
    private var clickerIds: List<String> = emptyList()
    /**
     * Epoch millis of the last fetch attempt. It is reset to 0 on failure so the next call
     * retries.
     */
    private var lastFetchTime: Long = 0
    /**
     * Epoch millis of the last scan or confirmed sighting. It gates both the 30-minute scan and
     * the 2-hour forget in findCurrentClicker.
     */
    private var lastCheckTime: Long = 0

    /**
     * Restores persisted state so detection decisions carry across process restarts.
     */
    init {
        val preferences = PrefsStore
        clickerIds = preferences.getStringList(context, KEY_CLICKER_IDS).toList()
        lastFetchTime = preferences.getLong(context, KEY_LAST_FETCH_TIME)
        lastCheckTime = preferences.getLong(context, KEY_LAST_CHECK_TIME)
        currentClickerHash = preferences.getString(context, KEY_CURRENT_CLICKER_HASH)
        firstClickerHash = preferences.getString(context, KEY_FIRST_CLICKER_HASH)
        secondClickerHash = preferences.getString(context, KEY_SECOND_CLICKER_HASH)
    }

    /**
     * Returns the found hash, possibly empty, with its level. Blocked users short-circuit with
     * IGNORE. A remembered clicker is rechecked on every call; otherwise scans run at most every
     * 30 minutes.
     */
    suspend fun checkForClicker(): Pair<String, Int> {
        val user = configuration.userProvider.getLocalUser(context)
        if (user != null && user.blocked) {
            return Pair("", AUTO_CLICKER_LEVEL_IGNORE)
        }
        val now = System.currentTimeMillis()
        // first check if clicker is still installed
        if (currentClickerHash.isNotEmpty()) {
            val installedApps = InstalledAppsScanner.filterNonSystemApps(context)
            // Confirms the remembered clicker by recomputing app hashes, without consulting
            // clickerIds.
            val clickerApp = installedApps?.firstOrNull { app -> RequestSigner.sha1(app.name + pid) == currentClickerHash }
            if (clickerApp != null) {
                // Each sighting refreshes lastCheckTime, which stops findCurrentClicker from
                // clearing currentClickerHash for two hours.
                lastCheckTime = System.currentTimeMillis()
                PrefsStore.putLong(context, KEY_LAST_CHECK_TIME, lastCheckTime)
            }
            val pid = if (clickerApp != null) currentClickerHash else findCurrentClicker(installedApps)
            return checkPid(context, pid)
        }
        // Example: a check at 1,000,000 ms allows the next scan only once now exceeds 2,800,000.
        // The stamp is written before scanning, so calls inside the window skip it.
        if (now > lastCheckTime + 30 * 60 * 1000) { // 30 mins
            lastCheckTime = now
            PrefsStore.putLong(context, KEY_LAST_CHECK_TIME, lastCheckTime)
            // scan installed apps for a clicker from the list
            val installedApps = InstalledAppsScanner.filterNonSystemApps(context)
            val pid = findCurrentClicker(installedApps)
            return checkPid(context, pid)
        }
        // Between scans checkPid still runs, so a stored second hash can still yield NOTIFY_BLOCK.
        return checkPid(context, "")
    }

    suspend fun fetchAndCheck(): Pair<String, Int> {
        // Fetching first lets the check use a fresh list. It returns silently when throttled or
        // when no API is set.
        fetchClickerList()
        return checkForClicker()
    }

    private suspend fun fetchClickerList() {
        val now = System.currentTimeMillis()
        val api = FraudApiHolder.fraudApi ?: return
        val user = configuration.userProvider.getLocalUser(context)
        if ((user != null && user.blocked) || now < lastFetchTime + MIN_DELAY_BETWEEN_FETCHES) {
            return
        }
        // Stamped before the network call so overlapping calls return early. It is persisted only
        // on success.
        lastFetchTime = now // update early
        val result = api.configuration.executeRequest(context, Dispatchers.IO, FraudCallLambda(api))
        if (result is RouteResult.Failure) {
            // Zeroing the stamp lets the next call retry instead of waiting two hours.
            lastFetchTime = 0
            AnalyticsHolder.analytics?.reportError(context, result.domain, result.message, result.code)
        } else if (result is RouteResult.Success) {
            PrefsStore.putLong(context, KEY_LAST_FETCH_TIME, lastFetchTime)
            val res = result.data
            val clickerListJson = optJSONArray(res, "cs")
            // An empty list keeps the previous clickerIds.
            if (clickerListJson.length() > 0) {
                val clickerIdList = ArrayList<String>()
                for (i in 0 until clickerListJson.length()) {
                    val clickerId = clickerListJson.getString(i)
                    clickerIdList.add(clickerId)
                }
                clickerIds = clickerIdList
                PrefsStore.putList(context, KEY_CLICKER_IDS, clickerIdList)
                logEvent(context, "AUTOCLICKER_LIST_UPDATE_SUCCESS")
            }
            // The first and second hashes are saved on every success, even when the list was
            // empty.
            saveClickerIds(res)
        }
    }

    private suspend fun checkPid(context: Context, clickerPid: String): Pair<String, Int> {
        var result: RouteResult<JSONObject>? = null
        // Only a non-empty hash that differs from the known first one is submitted, so the first
        // clicker is not re-reported.
        if (clickerPid.isNotEmpty() && clickerPid != firstClickerHash) {
            val eventName = if (firstClickerHash.isEmpty()) "FIRST_AUTOCLICKER_FOUND" else "SECOND_AUTOCLICKER_FOUND"
            val params = Bundle()
            params.putString("PID", clickerPid)
            logEvent(context, eventName, params)
            val api = FraudApiHolder.fraudApi
            if (api != null) {
                result = api.configuration.executeRequest(context, Dispatchers.IO, FraudSubmitLambda(api, clickerPid))
            }
        }
        if (result is RouteResult.Failure) {
            AnalyticsHolder.analytics?.reportError(context, result.domain, result.message, result.code)
        } else if (result is RouteResult.Success) {
            saveClickerIds(result.data)
        }
        // Example: first=A and found B gives block. Found A, or empty, with second empty gives log
        // only. Any non-empty second blocks regardless.
        val firstIrregular = (
                (firstClickerHash.isNotEmpty() && clickerPid.isNotEmpty() && clickerPid != firstClickerHash) ||
                secondClickerHash.isNotEmpty())
        val status = if (firstIrregular) AUTO_CLICKER_LEVEL_NOTIFY_BLOCK else AUTO_CLICKER_LEVEL_LOG_ONLY
        if (status == AUTO_CLICKER_LEVEL_NOTIFY_BLOCK) {
            // a clicker other than the first one, or a second clicker, was found => block user
            val user = configuration.userProvider.getLocalUser(context)
            if (user != null) {
                // Persisting blocked makes later checkForClicker and fetchClickerList calls return
                // early.
                user.blocked = true
                configuration.userProvider.saveLocalUser(context, user)
            }
        }
        return Pair(clickerPid, status)
    }

    // returns the hash of the first installed app whose hash is in the clicker list, or an empty string
    private fun findCurrentClicker(installedApps: List<InstalledApp>?): String {
        val now = System.currentTimeMillis()
        // Takes the first match in scan order, so only one of several installed clickers is
        // reported.
        val clickerApp = installedApps?.firstOrNull { app ->
            val pid = RequestSigner.sha1(app.name + pid)
            clickerIds.toList().any { p -> p == pid }
        }
        val clickerHash: String
        // An absence within two hours of the last sighting returns empty but keeps
        // currentClickerHash; only after that is it cleared.
        if (clickerApp != null) {
            clickerHash = RequestSigner.sha1(clickerApp.name + pid)
            currentClickerHash = clickerHash
            PrefsStore.putString(context, KEY_CURRENT_CLICKER_HASH, clickerHash)
        } else if (now > lastCheckTime + 2 * 60 * 60 * 1000) { // 2 hours
            // current cs is no longer installed
            currentClickerHash = ""
            PrefsStore.putString(context, KEY_CURRENT_CLICKER_HASH, currentClickerHash)
            clickerHash = ""
        } else {
            clickerHash = ""
        }
        return clickerHash
    }

    /**
     * Both hashes are overwritten from each successful response, whether from the list fetch or a
     * submission.
     */
    private fun saveClickerIds(res: JSONObject) {
        // first and second clicker hashes from the server
        firstClickerHash = optNonEmptyString(res, "fac")
        PrefsStore.putString(context, KEY_FIRST_CLICKER_HASH, firstClickerHash)
        secondClickerHash = optNonEmptyString(res, "sac")
        PrefsStore.putString(context, KEY_SECOND_CLICKER_HASH, secondClickerHash)
    }

    /**
     * Delegated to configuration. pid is appended to app names before hashing.
     */
    override val pid: String
        get() = configuration.pid

    override fun notifyPid(context: Context, pid: String, status: Int) {
        configuration.notifyPid(context, pid, status)
    }

    override val userProvider: UserStore<T>
        get() = configuration.userProvider
}

/**
 * Levels returned by checkForClicker. LOG_ONLY and NOTIFY_BLOCK are chosen in checkPid.
 */
const val AUTO_CLICKER_LEVEL_IGNORE = 0 // user already blocked
const val AUTO_CLICKER_LEVEL_LOG_ONLY = 1
const val AUTO_CLICKER_LEVEL_NOTIFY_BLOCK = 2

/**
 * 7,200,000 ms between successful fetches.
 */
private const val MIN_DELAY_BETWEEN_FETCHES = 2 * 60 * 60 * 1000 // 2 hours

private const val KEY_LAST_CHECK_TIME = "ac_last_check_key"
private const val KEY_LAST_FETCH_TIME = "ac_last_fetch_key"
private const val KEY_FIRST_CLICKER_HASH = "ac_first_cs_key"
private const val KEY_SECOND_CLICKER_HASH = "ac_second_cs_key"
private const val KEY_CLICKER_IDS = "ac_cs_key"
private const val KEY_CURRENT_CLICKER_HASH = "ac_current_cs_key"
