package app.network.route

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * This interface is used to route a network call
 * Network call request and responses are managed with a [RouteResult] object
 *
 * [executeRequest] - asynchronous request call to a service
 *
 * [showError] - error display mechanism, called by [routeCall] function to display errors to the UI
 */
interface RequestRouter<T> {
    /**
     * This is the network call executor
     */
    suspend fun executeRequest(
        context: Context,
        appScope: CoroutineDispatcher,
        request: suspend () -> ResponseBody?
    ): RouteResult<JSONObject>

    /**
     * If this router instance has retrieved a cached value in a previous request, the cached value is returned here
     */
    val cachedValue: T

    /**
     * If this router instance has attained a status code in a previous request, the status code is returned here
     */
    val statusCode: Int

    /**
     * Any cached session data is cleared from this router instance
     */
    fun clearSession()

    /**
     * Errors are shown to the user via this method
     */
    fun showError(
            context: Context,
            code: Int,
            domain: String,
            message: String
    )
}
