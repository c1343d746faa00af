/*
 * Builds device, session, listing and click payloads from Android Build fields and the caller's
 * Context, and sends each through cachedValue, the ApiService currently held by client's
 * cachedHolder. Every send method gathers its inputs first, then passes a request lambda to
 * executeRequest on Dispatchers.IO. That call hands the lambda, with client as requestProvider, to
 * the imported executeRequest, which yields a RouteResult<JSONObject>. cachedValue is read again
 * on each access, so a lambda uses whatever service is held when it runs.
 */
package app.network.loyalty

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import loyalty.http.LoyaltyApiProvider
import app.core.loyalty.network.NetworkState
import app.network.route.RequestRouter
import app.network.route.RouteResult
import app.util.executeRequest
import app.util.getTimeZoneOffset
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.ResponseBody
import org.json.JSONObject
import user.profile.UserProfileUpdater

internal object LoyaltyRepository : RequestRouter<ApiService> {
    /**
     * Exposes the object as a static field so Java callers can reach it.
     */
    @JvmField val instance: LoyaltyRepository = this
    val api: ApiService get() = cachedValue
    val service: ApiService get() = cachedValue
    val requestHandler: LoyaltyApiProvider get() = client
    /**
     * Read once, when the object is first initialized.
     */
    val networkChecker = NetworkState.monitor


    /**
     * Created once; cachedValue, requestHandler, clearSession and showError all go through this
     * single provider.
     */
    val client = LoyaltyApiProvider()

    suspend fun sendSessionInfo(context: Context): RouteResult<JSONObject> {
        // Resolved before the request lambda, so it runs in the caller's coroutine context rather
        // than on Dispatchers.IO.
        val deviceId = UserProfileUpdater.resolveDeviceId(context)
        return executeRequest(context, Dispatchers.IO) {
            cachedValue.postSagelite(
                did = deviceId,
                bid = User.createBidId(context),
                osVersion = Build.VERSION.RELEASE,
                deviceModel = Build.MODEL,
                deviceManufacturer = Build.MANUFACTURER
            )
        }
    }

    suspend fun sendDeviceInfo(context: Context,
                               installedApps: String,
                               areSettingsEnabled: Boolean): RouteResult<JSONObject> {
        // Read from a boolean resource; a tablet is sent as deviceType 2 and anything else as 1.
        val isTablet = context.resources.getBoolean(R.bool.telvolio_isTablet)
        return executeRequest(context, Dispatchers.IO) {
            // timezone takes statusCode, which is the time zone offset, and isBackground is 1 when
            // areSettingsEnabled is true, else 0.
            cachedValue.putFetchGames(
                osVersion = Build.VERSION.RELEASE,
                platform = "ANDROID",
                deviceType = if (isTablet) 2 else 1,
                deviceModel = Build.MODEL,
                deviceManufacturer = Build.MANUFACTURER,
                // Falls back to an empty user agent when it cannot be read
                userAgent = try {
                    WebSettings.getDefaultUserAgent(context)
                } catch (e: Exception) {
                    ""
                } ?: "",
                bid = User.createBidId(context),
                installedApps = installedApps,
                timezone = statusCode,
                isBackground = if (areSettingsEnabled) 1 else 0
            )
        }
    }

    /**
     * lastKey may be null and is passed to the request unchanged.
     */
    suspend fun sendJsonInfo(context: Context, lastKey: JSONObject?): RouteResult<JSONObject> {
        val isTablet = context.resources.getBoolean(R.bool.telvolio_isTablet)
        return executeRequest(context, Dispatchers.IO) { cachedValue.getMoreInstalls(
            osVersion = Build.VERSION.RELEASE,
            platform = "ANDROID",
            deviceType = if (isTablet) 2 else 1,
            deviceModel = Build.MODEL,
            deviceManufacturer = Build.MANUFACTURER,
            lastKey = lastKey
        ) }
    }

    suspend fun sendGameInfo(context: Context, game: Game, listId: String): RouteResult<JSONObject> {
        // A null gameList, when no list matches listId, makes listPosition and gamePosition 0 and
        // listType and listTitle empty strings.
        val gameList = GameListManager.getGameListById(listId)
        val isTablet = context.resources.getBoolean(R.bool.telvolio_isTablet)
        // The resolved device id is what gets sent as did.
        val deviceId = UserProfileUpdater.resolveDeviceId(context)
        return executeRequest(context, Dispatchers.IO) { cachedValue.postClick(
            pid = game.packageNumber,
            offerId = game.offerId,
            networkId = game.networkId,
            isNewArrival = game.isNewArrival,
            bid = User.createBidId(context),
            listPosition = gameList?.listPosition ?: 0,
            gamePosition = gameList?.getPidIndex(game) ?: 0,
            listType = gameList?.type ?: "",
            listTitle = gameList?.title ?: "",
            osVersion = Build.VERSION.RELEASE,
            deviceType = if (isTablet) 2 else 1,
            deviceManufacturer = Build.MANUFACTURER,
            trackingLink = game.appURL,
            impressionUrl = game.impressionUrl,
            did = deviceId
        ) }
    }

    /**
     * Not an HTTP status: it is recomputed from getTimeZoneOffset on each read.
     */
    override val statusCode: Int
        get() = getTimeZoneOffset()

    /**
     * Not stored here; each access reads client.cachedHolder.value afresh.
     */
    override val cachedValue: ApiService
        get() = client.cachedHolder.value

    /**
     * Adds client as requestProvider and otherwise passes context, dispatcher and request through
     * unchanged.
     */
    override suspend fun executeRequest(
        context: Context,
        dispatcher: CoroutineDispatcher,
        request: suspend () -> ResponseBody?
    ): RouteResult<JSONObject> = executeRequest(
        requestProvider = client,
        context = context,
        dispatcher = dispatcher,
        request = request
    )

    override fun clearSession() {
        client.clearSession()
    }

    /**
     * Forwards all four arguments to client without changing them.
     */
    override fun showError(
        context: Context,
        statusCode: Int,
        domain: String,
        message: String
    ) {
        client.showError(context, statusCode, domain, message)
    }
}
