/*
 * Creates the Retrofit service lazily on the first read of cachedValue and builds it again after
 * reset or clearSession. Calls run through executeRequest on the caller's dispatcher, and
 * statusCode reports the HTTP code of the latest response.
 */
package loyalty.http

import android.content.Context
import app.base2.ErrorDialog
import app.network.route.ParamsInterceptor
import app.network.route.ParamsProvider
import app.network.route.RequestRouter
import app.network.route.RouteCallLambda
import app.network.route.RouteResult
import app.prefs.SafeLazy
import com.brinetia.telvolio.TelvoLio
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import user.profile.UserProfileUpdater

/**
 * Builds the Retrofit client of one of the SDK's APIs and routes its calls through routeCall.
 * Every request passes ParamsInterceptor (signing, logging) and shares its cookie manager. The
 * servers' address is the system property telvolio.api.url, so a host or a test points the SDK at
 * another server without a code change.
 */
open class ApiProvider<T>(private val service: Class<T>) : RequestRouter<T>, ParamsProvider {

    /**
     * Replacing the holder drops the old client; the private setter keeps that to this class.
     */
    internal var cachedHolder = SafeLazy(::createService)
        private set

    /**
     * Shared by all calls of this provider, so with concurrent requests it holds whichever
     * response arrived last.
     */
    private var lastStatusCode = 0

    override val cachedValue: T
        get() = cachedHolder.value

    override val statusCode: Int
        get() = lastStatusCode

    private fun createService(): T {
        val params = ParamsInterceptor(this)
        // Application interceptors run in the order added: signing, then logging, then the status
        // recorder, which sees the response first on its way back.
        val client = OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(ParamsInterceptor.cookieManager.value))
            .addInterceptor(params.signingInterceptor)
            .addInterceptor(params.loggingInterceptor)
            .addInterceptor { chain -> chain.proceed(chain.request()).also { lastStatusCode = it.code } }
            .build()
        // A base URL with a path that doesn't end in '/' makes Retrofit throw here, on first use
        // rather than at construction.
        return Retrofit.Builder().baseUrl(baseUrl()).client(client).build().create(service)
    }

    /**
     * withContext runs the whole routed call on appScope and returns the result to the caller on
     * the caller's own context.
     */
    override suspend fun executeRequest(
        context: Context,
        appScope: CoroutineDispatcher,
        request: suspend () -> ResponseBody?
    ): RouteResult<JSONObject> = withContext(appScope, RouteCallLambda(this, request, context))

    /**
     * The next request builds a new client, with the current address.
     */
    fun reset() {
        // Only the client is replaced; the shared cookie manager and its cookies are kept.
        cachedHolder = SafeLazy(::createService)
    }

    override fun clearSession() = reset()

    override fun showError(context: Context, code: Int, domain: String, message: String) {
        ErrorDialog(context, domain, message, code)
    }

    override fun getSigningKey(): String = TelvoLio.developerKey

    /**
     * The user's uid goes with every request once a user is known; it is not part of the signature.
     */
    override fun addParams(originalParams: Map<String, String>, paramsToAdd: MutableMap<String, String>) {
        // With no local user or no uid, nothing is added; an existing uid entry is overwritten.
        UserProfileUpdater.localUser?.uid?.let { paramsToAdd["uid"] = it }
    }

    companion object {
        /**
         * The default applies only when the property is unset.
         */
        fun baseUrl(): String = System.getProperty("telvolio.api.url", "https://api.example/")
    }
}
