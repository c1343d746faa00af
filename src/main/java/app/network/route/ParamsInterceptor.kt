/*
 * Adds parameters to every request. The signing interceptor reads the existing parameters from the
 * query for GET, or from a form-style body for other methods. It lets the delegated ParamsProvider
 * fill a second map, and passes both maps and the provider's signing key to RequestSigner. It then
 * appends each entry of the second map to the URL or body and adds default headers. The logging
 * interceptor and the shared cookie manager are separate values.
 */
package app.network.route

import app.prefs.SafeLazy
import app.util2.RequestSigner
import java.net.CookieHandler
import java.net.CookieManager
import java.util.HashMap
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer

class ParamsInterceptor(private val configuration: ParamsProvider) : ParamsProvider by configuration {

    /**
     * Builds a new CookieManager on each call and serves as the factory for cookieManager.
     */
    private object CookieManagerSupplier : () -> CookieManager {
        override fun invoke(): CookieManager {
            return CookieManager()
        }

    }

    /**
     * Logs only request and response lines, at BASIC level.
     */
    val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    val signingInterceptor = object : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val newRequest: Request
            // Any method other than GET is parsed as a form body, so a body without key=value
            // pairs yields an empty map.
            val paramsFromCall = when (request.method) {
                "GET" -> parseQueryParams(request)
                else -> parseBodyParams(request)
            }

            // Holds only what addParams and RequestSigner put in it, so the original parameters
            // are not appended a second time.
            val allParams = HashMap<String, String>()
            addParams(paramsFromCall, allParams)

            RequestSigner.addSignature(paramsFromCall, allParams, getSigningKey())

            newRequest = when (request.method) {
                "GET" -> {
                    val builder = request.url.newBuilder()
                    // addQueryParameter appends, so a key that is already in the URL appears
                    // twice.
                    allParams.forEach { (key, value) ->
                        builder.addQueryParameter(key, value)
                    }

                    request.newBuilder()
                            .url(builder.build())
                            .apply {
                                addDefaultHeaders(this@ParamsInterceptor, this)
                            }
                            .build()
                }

                else -> {
                    // Pairs are appended unencoded: body "a=1" plus {t=5} becomes "a=1&t=5", and
                    // an empty body becomes "&t=5".
                    var bodyString = request.body.readAsString()
                    allParams.forEach { (key, value) ->
                        bodyString += "&$key=$value"
                    }

                    request.newBuilder().apply {
                        val mediaType = request.body?.contentType()
                        val body = bodyString.toRequestBody(mediaType)

                        // Keeps the verb, but any other method, such as PATCH, is sent as POST.
                        when (request.method) {
                            "PUT" -> put(body)
                            "DELETE" -> delete(body)
                            else -> post(body)
                        }
                        addDefaultHeaders(this@ParamsInterceptor, this)
                    }.build()
                }
            }
            request = newRequest

            return chain.proceed(request)
        }



    }

    /**
     * Copies the whole body into an okio Buffer and decodes it as UTF-8; a null body gives "".
     */
    private fun RequestBody?.readAsString(): String = this?.run {
        val buffer = Buffer()
        this.writeTo(buffer)
        buffer.readUtf8()
    } ?: ""

    private fun parseBodyParams(request: Request): MutableMap<String, String> {
        val bodyString = request.body.readAsString()
        val map = HashMap<String, String>()

        // Pieces with no '=' or with several '=' are dropped, a repeated key keeps its last value,
        // and nothing is URL-decoded.
        bodyString.split('&').forEach {
            it.split('=').let { keyValue ->
                if (keyValue.size == 2) {
                    map[keyValue[0]] = keyValue[1]
                }
            }

        }

        return map
    }

    private fun parseQueryParams(request: Request): MutableMap<String, String> {
        val queryString = request.url.query
        val map = HashMap<String, String>()
        // With no query, orEmpty gives "", whose single empty piece is dropped.
        queryString.orEmpty().split('&').forEach {
            it.split('=').let { keyValue ->
                if (keyValue.size == 2) {
                    map[keyValue[0]] = keyValue[1]
                }
            }

        }

        return map
    }


    companion object {
        internal val cookieManager = SafeLazy<CookieHandler>(CookieManagerSupplier)

        /**
         * Headers are added rather than replaced, so an existing user-agent gets a second value;
         * accept-language is the default locale's language code, such as "en".
         */
        private fun addDefaultHeaders(interceptor: ParamsInterceptor, builder: Request.Builder) = with(builder) {
            with(interceptor) {
                addHeader("user-agent", "Android")
                addHeader(
                    "accept-language", Locale.getDefault()
                        .language
                )
            }
        }

    }
}
