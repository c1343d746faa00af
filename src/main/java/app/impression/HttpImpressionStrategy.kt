/*
 * Sends impressions two ways: sendImpressions wraps the JSON in ImpressionsLambda and runs it
 * through executeRequest with LoyaltyRepository.requestHandler on Dispatchers.IO, returning what
 * that yields. sendImpressionLink fires an asynchronous GET at a given URL and leaves the outcome
 * to ImpressionLinkCallback.
 */
package app.impression

import android.content.Context
import android.os.Bundle
import app.network.loyalty.ImpressionLinkCallback
import app.network.loyalty.ImpressionsLambda
import app.network.loyalty.LoyaltyRepository
import app.network.route.ParamsInterceptor
import app.util.executeRequest
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionStrategy
import kotlinx.coroutines.Dispatchers
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

class HttpImpressionStrategy : ImpressionStrategy() {

    override suspend fun sendImpressions(context: Context, impressions: JSONObject): Any? = executeRequest(
        LoyaltyRepository.requestHandler,
        context = context,
        dispatcher = Dispatchers.IO,
        request = ImpressionsLambda(impressions)
    )

    override fun sendImpressionLink(context: Context, impressionLink: String) {
        // The link goes to ImpressionLinkCallback under the key LINK, together with the context.
        val errorBundle = Bundle().apply {
            putString("LINK", impressionLink)
        }

        // url() throws IllegalArgumentException in the caller for a string that is not an http or
        // https URL, before anything is queued.
        val request = Request.Builder()
            .header("user-agent", "Android")
            .header("accept-language", Locale.getDefault().language)
            .url(impressionLink)
            .build()

        // A new client is built per link; its cookie jar uses ParamsInterceptor's cookie manager,
        // and callTimeout caps the whole call, retries included, at 20 seconds.
        OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(ParamsInterceptor.cookieManager.value))
            .callTimeout(20000, TimeUnit.MILLISECONDS)
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .writeTimeout(20000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .cache(null)
            .build()
            .newCall(request)
            .enqueue(ImpressionLinkCallback(context, errorBundle))
    }
}
