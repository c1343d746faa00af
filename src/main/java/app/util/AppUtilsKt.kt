package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import app.analytics.AnalyticsHolder
import app.network.route.RequestRouter
import app.network.route.RouteCallLambda
import app.network.route.RouteResult
import com.brinetia.telvolio.R
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun Context.logEvent(name: String, bundle: Bundle? = null) {
    // The event is dropped when no analytics is set, and a null bundle is sent as an empty one.
    AnalyticsHolder.analytics?.sendEvent(name, bundle ?: Bundle(), this)
}

@JvmName("logEventFor")
fun logEvent(context: Context, name: String, bundle: Bundle? = null) = context.logEvent(name, bundle)

@RequiresApi(21)
fun getNetworkCapabilities(context: Context): NetworkCapabilities? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetwork only exists from API 23, so older versions take the first network that reports
    // capabilities, which need not be the active one.
    if (Build.VERSION.SDK_INT < 23) {
        val networks = cm.allNetworks
        var nc: NetworkCapabilities? = null
        var i = 0
        while (i < networks.size && nc == null) {
            nc = cm.getNetworkCapabilities(networks[i])
            i++
        }
        return nc
    } else {
        cm.activeNetwork?.let { return cm.getNetworkCapabilities(it) }
    }
    return null
}

/**
 * A null object, missing key or non-numeric value all give 0 instead of throwing.
 */
fun optInt(json: JSONObject?, key: String) = try {
    json?.getInt(key) ?: 0
} catch (e: JSONException) {
    0
}

fun optIntOrDefault(json: JSONObject?, key: String, default: Int) = try {
    json?.getInt(key) ?: default
} catch (e: JSONException) {
    default
}

fun optLongOrDefault(json: JSONObject?, key: String, default: Long) = try {
    json?.getLong(key) ?: default
} catch (e: JSONException) {
    default
}

fun optDouble(json: JSONObject?, key: String) = try {
    json?.getDouble(key) ?: 0.0
} catch (e: JSONException) {
    0.0
}

fun optBoolean(json: JSONObject?, key: String) = try {
    json?.getBoolean(key) ?: false
} catch (e: JSONException) {
    false
}

fun optJSONArray(json: JSONObject?, key: String) = try {
    json?.getJSONArray(key) ?: JSONArray()
} catch (e: JSONException) {
    JSONArray()
}

/**
 * Get url string from json
 *
 * @param json json item
 * @param key key to find value from
 * @return string value, with https replaced by http on API 19 and below
 */
fun optUrlString(json: JSONObject?, key: String): String = try {
    getUrlString(json?.getString(key))
} catch (e: JSONException) {
    ""
}

/**
 * Get non empty string from json
 *
 * @param json json item
 * @param key key to find value from
 * @return string value (not empty string)
 */
fun optNonEmptyString(json: JSONObject?, key: String): String = try {
    (json?.getString(key))?.let { if (it.isNotEmpty()) it else "" } ?: ""
} catch (e: JSONException) {
    ""
}

/**
 * Get nested json object
 *
 * @param json json item
 * @param parse json item key
 * @return json object at a key
 */
fun parseNestedObject(json: JSONObject, parse: String) = try {
    // The value may be stored as a string or as an object, since getString returns an object's
    // JSON text; both parse here.
    JSONObject(json.getString(parse))
} catch (e: JSONException) {
    null
}

/**
 * From helper for api level specific.
 *
 * @param content content string with html tags.
 * @return A parsed spanned, using FROM_HTML_MODE_LEGACY on API 24 and above.
 */
fun fromHtml(content: String?) =
    content?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
            it,
            Html.FROM_HTML_MODE_LEGACY
        ) else Html.fromHtml(it)
    }

suspend fun <T> RequestRouter<T>.executeRequest(
    context: Context,
    dispatcher: CoroutineDispatcher,
    route: suspend () -> ResponseBody?
): RouteResult<JSONObject> = withContext(dispatcher, RouteCallLambda(this, route, context))

/**
 * Runs one call of the router's API, given as a lambda that returns the call's response body.
 */
@JvmName("executeCall")
suspend fun <T> executeRequest(
    requestProvider: RequestRouter<T>,
    context: Context,
    dispatcher: CoroutineDispatcher,
    request: suspend () -> Any?
): RouteResult<JSONObject> = requestProvider.executeRequest(context, dispatcher) { request() as ResponseBody? }

/**
 * As above, with the router's API handed to the lambda.
 */
suspend fun <T> executeRequest(
    requestProvider: RequestRouter<T>,
    context: Context,
    dispatcher: CoroutineDispatcher,
    request: suspend (T) -> Any?
): RouteResult<JSONObject> = requestProvider.executeRequest(context, dispatcher) {
    request(requestProvider.cachedValue) as ResponseBody?
}

private fun getUrlString(url: String?) = url?.let {
    // On API 19 and below every "https" in the string becomes "http", not just the scheme; a null
    // url yields "".
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        it.replace("https", "http")
    } else it
} ?: ""

/**
 * Extension functions
 */
fun Context.createDrawable(@AttrRes @DrawableRes resId: Int): Drawable? {
    var newResId = resId

    return when (this.resources.getResourceTypeName(newResId)) {
        "attr" -> {
            val value = TypedValue()
            // Passing true follows attribute references, so resourceId ends at the final drawable
            // id.
            this.theme.resolveAttribute(newResId, value, true)
            newResId = value.resourceId
            AppCompatResources.getDrawable(this, newResId)
        }
        "drawable" -> AppCompatResources.getDrawable(this, newResId)
        else -> null
    }
}

@JvmName("createDrawableFor")
fun createDrawable(context: Context, layoutResId: Int) = context.createDrawable(layoutResId)

fun Context.createTintedDrawable(@AttrRes @DrawableRes resId: Int, @ColorInt color: Int) =
    this.createDrawable(resId)?.apply {
        DrawableCompat.setTint(this, color)
    }

@JvmName("createTintedDrawableFor")
fun createTintedDrawable(context: Context, resId: Int, @ColorInt color: Int) = context.createTintedDrawable(resId, color)

fun isNotNullOrEmpty(str: String?) = !(str.isNullOrEmpty())

/**
 * Loader button drawable tinted with the given color
 */
fun Context.getLoadSpinner(@ColorInt color: Int) =
    this.createTintedDrawable(R.drawable.telvolio_loader_button, color)

/**
 * Offset in milliseconds at the current instant, including daylight saving; UTC-5 gives -18000000.
 */
fun getTimeZoneOffset() =
    GregorianCalendar().timeZone.getOffset(System.currentTimeMillis())

fun Context.copyTextToClipboard(label: CharSequence, string: String) {
    val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clip = ClipData.newPlainText(label, string)
    // Nothing is copied when the clipboard service is unavailable.
    clipboard?.setPrimaryClip(clip)
}

@JvmName("copyTextToClipboardFor")
fun copyTextToClipboard(context: Context, label: CharSequence, string: String) = context.copyTextToClipboard(label, string)

fun JSONArray.getStringAt(index: Int) = try {
    // An out-of-range index or a null entry gives "", and each entry gets the same https rewriting
    // as optUrlString.
    getUrlString(getString(index))
} catch (e: JSONException) {
    ""
}
