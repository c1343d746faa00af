package app.network.route

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsHolder
import app.analytics.SessionDefaults
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import com.brinetia.telvolio.R
import java.io.BufferedReader
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Responsible for routing a network call, and returning a [RouteResult] object from the response.
 *
 *  @param block the request to be executed, wrapped in a coroutine
 *  @return a [RouteResult] object containing either the successful response data, or an error object containing an
 *          error code, domain, and message
 */
suspend fun RequestRouter<*>.routeCall(context: Context, block: suspend () -> ResponseBody?): RouteResult<JSONObject> {

    return try {
        val response = block()

        val sb = StringBuilder()

        // Read the BufferedReader stream into the StringBuilder
        val br = BufferedReader(response?.charStream() ?: "".reader())
        var line: String?
        try {
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing the reader closes the response body and frees its connection.
            br.close()
        }

        var json = try {
            // Parse Response
            JSONObject(sb.toString())
        } catch (e: JSONException) {
            JSONObject()
        }

        if (!json.isNull("err")) {
            val err = JSONParser.getJSONObject(json, "err")
            val code = JSONParser.getInt(err, "code")
            val domain = JSONParser.getString(err, "domain")
            val message = JSONParser.getString(err, "msg")

            withContext(Dispatchers.Main) { showError(context, code, domain, message) }

            RouteResult.Failure(code, domain, message)
        } else {
            RouteResult.Success(JSONParser.getJSONObject(json, "data") ?: throw JSONException("Failed to parse data from response"))
        }



    } catch (e: Throwable) {
        val analytics = AnalyticsHolder.analytics
        if (analytics != null) {
            SessionDefaults.DEFAULT_VALUE
            val bundle = Bundle()
            bundle.putString("ERROR", e.message ?: "")
            analytics.sendEvent("ROUTE_FAILED", bundle, context)
        }

        when (e) {
            is IOException -> RouteResult.Failure(140, "Network", context.getString(R.string.common_error_network_body))
            else -> RouteResult.Failure()
        }
    }
}

/**
 * [routeCall] as the block that [app.util.executeRequest] runs on its dispatcher.
 */
class RouteCallLambda(
    private val router: RequestRouter<*>,
    private val block: suspend () -> ResponseBody?,
    private val context: Context
) : suspend (CoroutineScope) -> RouteResult<JSONObject> {
    override suspend fun invoke(scope: CoroutineScope): RouteResult<JSONObject> = router.routeCall(context, block)
}
