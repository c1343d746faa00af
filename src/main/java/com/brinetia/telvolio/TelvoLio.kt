/*
 * Serves as the host app's entry point to a loyalty SDK, kept as process-wide singleton state. The
 * host calls checkIfEligible, launch or their callback wrappers. launch throttles repeated
 * attempts, then runs tryInitialize, which sets up libraries once per process and resets per-user
 * service sessions. It then checks eligibility from storage or over the network, and starts
 * MainActivity with a TelvoLioPayload. launchInternal takes that payload, or the locally saved
 * user, logs in, resets user caches and seeds the currency balances. The shared flags launching
 * and isInitialized tie these paths together: launching blocks overlapping launches, and
 * isInitialized keeps library setup to one run.
 */
package com.brinetia.telvolio

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.provider.FontRequest
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig
import app.analytics.AnalyticsHolder
import app.analytics.AnalyticsSession
import app.analytics.EndSessionAction
import app.analytics.FileRecorder
import app.analytics.KinesisLogger
import app.analytics.StartSessionAction
import app.analytics.SubmitAllAction
import app.sdk.core.network.ApiConfig
import app.network.route.RouteResult
import app.prefs.PrefsStore
import app.util.executeRequest
import app.util.logEvent
import app.fraud.api.FraudApiHolder
import app.telvolio.launch.TelvoLioLauncher
import app.telvolio.launch.TelvoLioPayload
import app.analytics2.AnalyticsUserProps
import app.syroren.streak.SyroRenManager
import app.base2.ErrorDialog
import app.base2.GenericDialog
import app.base2.LaunchAttemptCounter
import app.base2.LaunchSpamDialogs
import app.base2.RewardsSummaryDialog
import app.agegender.CrashHandler
import app.image2.ImageLoader
import app.image2.SvgDecoder
import app.image2.SvgTranscoder
import app.impression.HttpImpressionStrategy
import app.network.loyalty.LoyaltyRepository
import loyalty.http.LoyaltyCoreApiProvider
import loyalty.http.LoyaltyReportApiProvider
import app.notification.time.TimeNotification
import app.rewards.ledger.RewardLedgerRepository
import app.mixlist.strategy.NotBlockedRoverStrategy
import app.loyalty.support.ValueCheck
import app.user.UserStore
import user.profile.UserProfileUpdater
import app.loyalty.impressions.ImpressionTrackAction
import app.installs.GameHolderRegistry
import app.timetracking.TimeTrackingProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobile.config.AWSConfiguration
import com.bumptech.glide.Glide
import com.caverock.androidsvg.SVG
import com.brinetia.common.analytics.Analytics
import com.brinetia.common.listeners.AppLifecycleListener
import com.brinetia.common.receivers.AlarmReceiver
import com.brinetia.fraud.io.FraudApi
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionManager
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.marsrover.MarsRoverManager
import com.brinetia.loyaltyplaymixlist.utils.FeatureManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import com.brinetia.timetracking.TimePlay
import com.brinetia.timetracking.io.TimeTrackingApi
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object TelvoLio {

    object SupportedLanguages {
        /**
         * Default language code used by setLanguage.
         */
        const val ENGLISH = "en"
    }

    /**
     * Intent extra key under which launch stores the TelvoLioPayload for MainActivity.
     */
    const val PAYLOAD_EXTRA = "telvolioPayload"

    /**
     * Replaced by every successful launch, with null when the caller passes no callback, so it
     * only ever holds the latest caller's callback.
     */
    internal var sessionEndCallback: ((userId: String, currencyEarned: Int) -> Unit)? = null

    /**
     * Set by launch; showSessionEndDialog shows its summary only while this is true.
     */
    private var shouldShowSessionEndDialog = false

    /**
     * login sets both balances to the same value, and updateCurrencyBalance then moves only
     * sessionCurrencyBalance. With a start of 100 and additions of 20 and 5, the session balance
     * becomes 125, the start stays 100, and the difference is the 25 gained.
     */
    internal var startingCurrencyBalance = 0
    internal var sessionCurrencyBalance = 0

    /**
     * Set after initializeLibraries returns, in either tryInitialize or checkIfEligibleInternal,
     * so library registration runs at most once per process unless it throws first.
     */
    internal var isInitialized = false

    /**
     * Set by tryInitialize and cleared when launch or launchInternal finishes or initialization
     * throws. While it is true, further tryInitialize calls return false.
     */
    private var launching = false

    /**
     * Weak so a launching Activity is not kept alive by this object. It is set by launch only
     * after eligibility passes, and the developerKey getter reads through it.
     */
    private var contextRef = WeakReference<Context>(null)

    /**
     * Host package name, written by tryInitialize and checkIfEligibleInternal. isTelvoLioProcess
     * builds the expected process name from it.
     */
    internal var hostPid = ""

    internal var developerKey: String = ""
        get() {
            // Lazy reload: while the field is empty and a context is still reachable, each read
            // tries the stored key again. Once a non-empty value is loaded, later reads skip the
            // store.
            if (field.isEmpty()) {
                contextRef.get()?.let {
                    field = PrefsStore.getString(it, "developerKey")
                }
            }
            return field
        }

    internal val BLINDING_WHITE = Color.parseColor("#FFFFFF")
    internal val LIGHT_GREY = Color.parseColor("#E8E7E9")
    /**
     * Near-transparent white with alpha 1 of 255 rather than fully transparent.
     */
    internal val TRANSPARENT = Color.argb(1, 255, 255, 255)
    internal val BLACK_TEXT = Color.parseColor("#171025")
    /**
     * Same RGB as BLACK_TEXT (23, 16, 37) at alpha 127, so roughly half opacity.
     */
    internal val GREY_TEXT = Color.argb(127, 23, 16, 37)
    internal val GREYER_TEXT = Color.parseColor("#514C5C")
    internal val BLUE = Color.parseColor("#0F8BFE")
    internal val SECONDARY_BLUE = Color.parseColor("#2F6FB9")
    internal val DIVIDER = Color.parseColor("#E8E7E9")
    internal val colorMainTopBarText = BLINDING_WHITE

    /**
     * Replaced on every launchInternal, from the payload or with a fresh default. setColor changes
     * whichever instance is current, so colors set before a launch without payload colors are
     * lost.
     */
    var colors = TelvoLioColors()

    /**
     * Default icon whose suffix comes from the SVG image format. login overwrites it with the
     * server value.
     */
    internal var currencyIcon =
        "https://cdn.example/assets/images/DefaultCurrencyIcon${ImageLoader.ImageFormat.SVG.value}"
    internal var currencyName = "units"

    /**
     * Registers SVG support with Glide: the decoder turns an InputStream into an SVG, and the
     * transcoder turns that SVG into a PictureDrawable. It then wires tracking APIs, strategies,
     * analytics and emoji fonts into their global holders.
     */
    private fun initializeLibraries(context: Context, hostApp: String) {
        Glide.get(context).registry.register(
            SVG::class.java,
            PictureDrawable::class.java,
            SvgTranscoder()
        )
            .append(InputStream::class.java, SVG::class.java, SvgDecoder())

        // Creates the FraudApi and TimeTrackingApi instances that initializeServices later clears
        // through their holders.
        createTrackingApis()

        MarsRoverManager.strategy = NotBlockedRoverStrategy()

        initTimePlay(context)

        initAnalytics(context, hostApp)

        // Because this method is gated by isInitialized, the background action is added once per
        // process rather than once per launch.
        AppLifecycleListener.addOnBackground(ImpressionTrackAction(context))
        ImpressionManager.setImpressionStrategy(HttpImpressionStrategy())

        // Downloadable emoji font from the Google Play services font provider. The certificate
        // array resource lets EmojiCompat verify that provider.
        val fontRequest = FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            "Noto Color Emoji Compat",
            R.array.telvolio_com_google_android_gms_fonts_certs
        )

        EmojiCompat.init(
            FontRequestEmojiCompatConfig(context, fontRequest)
        )
    }

    private fun initializeServices() {
        // Reset the cached sessions on repeated initialization
        val tokenStore = ApiConfig.tokenStore
        // Assigns a newly constructed Session in place of the current one, so tokens from an
        // earlier login are not reused.
        tokenStore.session = tokenStore.Session()

        LoyaltyRepository.client.reset()

        // The null-safe calls skip a holder that has no API yet.
        FraudApiHolder.value?.clearSession()

        TimeTrackingProvider.instance.value?.clearSession()
    }

    // Returns whether the terms of service should be shown, or null if the login failed
    private suspend fun login(context: Context, hostUserId: String, lastKnownBalance: Int?): Boolean? {
        // The A/B group from the launcher is sent along with the login request.
        val abGroup = TelvoLioLauncher.getAbGroup(context)
        val result = executeRequest(LoyaltyRepository.client, context, Dispatchers.IO) { api ->
            api.postLogin(hostUserId, abGroup)
        }
        val response: JSONObject = when (result) {
            is RouteResult.Failure -> {
                // The context must be an Activity, because the dialog's action casts it to finish
                // the task. Returning null lets launchInternal log the attempt as login_failed.
                ErrorDialog(context, result.domain, result.message, result.code) {
                    (context as Activity).finishAndRemoveTask()
                }
                return null
            }
            is RouteResult.Success -> result.data
        }
        val rewardsParams = JSONParser.getJSONObject(response, "mTelvoLioParams")
        // Server-provided currency icon and name replace the defaults for the rest of the process.
        currencyIcon = JSONParser.getString(rewardsParams, "currencyImage")
        currencyName = JSONParser.getString(rewardsParams, "currencyName")
        val user = User(JSONParser.getJSONObject(response, "user"))
        // Saving the user lets a later launchInternal without a payload recover hostUserId, and
        // lets initAnalytics reuse its uid.
        UserProfileUpdater.saveLocalUser(context, user)
        // Reset
        GameManager.resetForUser(context, user.uid)
        GameListManager.reset()
        // Both badge fields are cleared under the same lock as other users of SyroRenManager, so
        // no one sees a cleared list with a stale current badge.
        synchronized(SyroRenManager) {
            SyroRenManager.badges.clear()
            SyroRenManager.currentBadge = null
        }
        RewardLedgerRepository.ledgerCache.clear()
        // Get updated features
        val features = JSONParser.getJSONObject(response, "features")
        // The null call comes before the server object, so the server set is the last update
        // before applyUpdatedFeatures.
        FeatureManager.updateFeatures(context, null)
        FeatureManager.updateFeatures(context, features)
        FeatureManager.applyUpdatedFeatures(context)
        // A known balance wins over the server credits, and negative credits are clamped. With
        // null and credits of -5 the result is 0; with lastKnownBalance 40 it is 40 whatever the
        // credits are.
        val balance = lastKnownBalance ?: user.credits.coerceAtLeast(0)
        sessionCurrencyBalance = balance
        startingCurrencyBalance = balance
        return JSONParser.getBoolean(response, "showTos")
    }

    /**
     * Returns true only when no launch is in progress and userId is non-empty. It then leaves
     * launching set, and the caller must clear it. A null or empty userId returns false and
     * changes nothing. A throw resets launching and also returns false.
     */
    private fun tryInitialize(context: Context, userId: String?): Boolean {
        try {
            if (!launching && !userId.isNullOrEmpty()) {
                launching = true

                hostPid = context.packageName

                // WebView needs its own data directory outside of the host's main process, set once
                // per process before any WebView is used there
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val currentProcessName = Application.getProcessName()
                    if (!isInitialized && hostPid != currentProcessName) {
                        WebView.setDataDirectorySuffix(currentProcessName)
                    }
                }

                // Libraries are set up once per process, while initializeServices below runs on
                // every successful call.
                if (!isInitialized) {
                    initializeLibraries(context, hostPid)
                    isInitialized = true
                }

                // initialize services that are singletons
                initializeServices()

                return true
            }
        } catch (throwable: Throwable) {
            // Return false if not initialized, and let a later launch try again
            launching = false
        }
        return false
    }

    /**
     * A single-method interface for Java callers. launchCallback calls it after launch returns,
     * whatever the result.
     */
    fun interface LaunchCallback {
        fun onCompletion()
    }

    /**
     * Java-friendly form that launchCallback adapts into the lambda launch expects.
     */
    interface SessionEndCallback {
        fun onSessionEnd(userId: String, currencyEarned: Int)
    }

    /**
     * Returns null when initialization fails, in which case the activity's task is finished, or
     * when login fails. Otherwise it returns the server's showTos flag. The user id comes from the
     * payload, or else from the user saved by an earlier login. If both are missing, tryInitialize
     * sees null and fails.
     */
    internal suspend fun launchInternal(activity: Activity, payload: TelvoLioPayload?): Boolean? {
        val userId = payload?.hostUserId ?: UserProfileUpdater.getLocalUser(activity)?.hostUserId

        if (!tryInitialize(activity, userId)) {
            activity.finishAndRemoveTask()
            return null
        }

        // Without a payload the current key is kept, and the getter may reload it from storage.
        setDevKey(activity, payload?.developerKey ?: developerKey)
        colors = payload?.colors ?: TelvoLioColors()
        val lastKnownBalance = payload?.lastKnownBalance
            ?: PrefsStore.getValueBlocking(activity, intPreferencesKey("lastKnownBalance"), null)

        // The non-null assertion relies on tryInitialize having returned true, which happens only
        // for a non-empty userId.
        val showTos = login(activity, userId!!, lastKnownBalance)

        // The flag defaults to true when absent and is written false before logging.
        // INITIALIZE_LOYALTY_PLAY is therefore logged once per stored preferences, on whichever
        // launch comes first.
        val isFirstInitialize =
            if (PrefsStore.getValueBlocking(activity, booleanPreferencesKey("isFirstInitialize"), true) == true) {
                PrefsStore.putBoolean(activity, "isFirstInitialize", false)
                true
            } else {
                false
            }
        if (isFirstInitialize) {
            val bundle = Bundle().apply {
                putBoolean("login_failed", showTos == null)
            }
            activity.logEvent("INITIALIZE_LOYALTY_PLAY", bundle)
        }

        // Cleared after both a successful and a failed login. The early return above leaves the
        // flag as tryInitialize left it.
        launching = false
        return showTos
    }

    /**
     * Any Success counts as eligible and any Failure as not; the response body is ignored. The
     * result is stored only outside a launch. Exceptions are rethrown during a launch so launch's
     * catch reports them; otherwise they yield false.
     */
    private suspend fun checkIfEligibleInternal(
        context: Context,
        hostUserId: String,
        fromLaunch: Boolean
    ): Boolean {
        try {
            val packageName = context.packageName
            hostPid = packageName
            // Libraries are set up here too, because this can run before any launch. It does not
            // touch launching.
            if (!isInitialized) {
                initializeLibraries(context, packageName)
                isInitialized = true
            }
            val result = executeRequest(LoyaltyRepository.client, context, Dispatchers.IO) { api ->
                api.getValid(hostUserId)
            }
            val isEligible = when (result) {
                is RouteResult.Failure -> false
                is RouteResult.Success -> true
            }
            // If called outside of a launch, keep the value for later launches
            if (!fromLaunch) {
                PrefsStore.putBoolean(context, "isEligible", isEligible)
            }
            if (!isEligible) {
                context.logEvent("INITIALIZE_LOYALTY_PLAY_INVALID_USER")
            }
            return isEligible
        } catch (throwable: Throwable) {
            if (fromLaunch) {
                throw throwable
            }
            return false
        }
    }

    /**
     * The default empty userId is sent to the server as is. Because fromLaunch is false, the
     * result is stored for later launches.
     */
    suspend fun checkIfEligible(context: Context, userId: String = ""): Boolean {
        return checkIfEligibleInternal(context, userId, false)
    }

    interface CheckIfEligibleCallback {
        fun onCompletion(isEligible: Boolean)
    }

    /**
     * Runs in a new scope on the main dispatcher that is not tied to any lifecycle. The callback
     * receives the result on the main thread.
     */
    fun checkIfEligibleCallback(
        context: Context,
        hostUserId: String,
        callback: CheckIfEligibleCallback
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = checkIfEligible(context, hostUserId)
            callback.onCompletion(result)
        }
    }

    /**
     * Returns true only after MainActivity has been started. Every false return after a successful
     * tryInitialize clears launching first.
     */
    suspend fun launch(
        context: Context,
        userId: String,
        startingCurrencyBalance: Int? = null,
        showSessionEndDialog: Boolean = true,
        sessionEndCallback: ((userId: String, currencyEarned: Int) -> Unit)? = null
    ): Boolean {
        // Restart the launch attempt timer
        if (LaunchSpamDialogs.attemptResetRunnable == null) {
            // The runnable is created once and reused, so removeCallbacks can cancel its pending
            // post. Reposting moves its run to 60 seconds after the latest launch call.
            LaunchSpamDialogs.attemptResetRunnable = LaunchAttemptCounter(context)
        }
        val handler = LaunchSpamDialogs.handler
        handler.removeCallbacks(LaunchSpamDialogs.attemptResetRunnable!!)
        handler.postDelayed(LaunchSpamDialogs.attemptResetRunnable!!, 60000L)

        val attempts = PrefsStore.getInt(context, "telvolio_launch_attempts_key")
        // Counting only happens while a launch is not spam. Attempts 0, 1 and 2 are incremented up
        // to 3. The next call, with ValueCheck.isValid() true, shows the spam dialog without
        // incrementing. When isValid() is false, the counter keeps increasing and no launch is
        // treated as spam.
        val isSpamLaunch = if (ValueCheck.isValid() && attempts >= 3) {
            context.logEvent("INITIALIZE_LOYALTY_PLAY_SPAM_OPEN")
            true
        } else {
            PrefsStore.putInt(context, "telvolio_launch_attempts_key", attempts + 1)
            false
        }
        if (isSpamLaunch) {
            LaunchSpamDialogs.showLaunchSpamDialog(context)
            return false
        }
        // A false result here means another launch is in progress or userId is empty. In either
        // case nothing else runs and launching is left as it was.
        if (!tryInitialize(context, userId)) {
            return false
        }
        try {
            // Use the stored eligibility or check it now
            val isEligible = PrefsStore.getBoolean(context, "isEligible") ||
                    checkIfEligibleInternal(context, userId, true)
            // The || short-circuits, so the network check runs only when no true value is stored.
            // Since the launch path does not store its result, the check repeats on later launches
            // until checkIfEligible stores true.
            if (!isEligible) {
                showIneligibleDialog(context)
                launching = false
                return false
            }
            // Set only once eligibility has passed. From here on the developerKey getter can
            // reload the stored key.
            contextRef = WeakReference(context)
            this.sessionEndCallback = sessionEndCallback
            shouldShowSessionEndDialog = showSessionEndDialog
            // The payload carries the current developerKey, the user id, colors and the nullable
            // starting balance. MainActivity reads it under PAYLOAD_EXTRA.
            val data = TelvoLioPayload(
                developerKey,
                userId,
                colors,
                startingCurrencyBalance
            )
            Intent(context, MainActivity::class.java).apply {
                putExtra(PAYLOAD_EXTRA, data)
            }.also {
                context.startActivity(it)
            }
            context.logEvent("SPLASH_SCREEN")
            launching = false
            return true
        } catch (throwable: Throwable) {
            // Exceptions from the eligibility check or from starting the activity end up here, are
            // reported, and make the launch fail with launching cleared.
            CrashHandler.reportCrash(context, throwable)
            launching = false
            return false
        }
    }

    fun launchCallback(
        context: Context,
        callback: LaunchCallback,
        userId: String,
        startingCurrencyBalance: Int,
        showSessionEndDialog: Boolean,
        sessionEndCallback: SessionEndCallback
    ) {
        // The Boolean from launch is discarded, and onCompletion runs on the main thread whether
        // or not the launch succeeded.
        CoroutineScope(Dispatchers.Main).launch {
            this@TelvoLio.launch(
                context,
                userId,
                // -1 stands for no starting balance
                if (startingCurrencyBalance == -1) null else startingCurrencyBalance,
                showSessionEndDialog
            ) { sessionUserId, currencyEarned ->
                sessionEndCallback.onSessionEnd(sessionUserId, currencyEarned)
            }
            callback.onCompletion()
        }
    }

    fun setLanguage(context: Context, lang: String = SupportedLanguages.ENGLISH) {
        // Changes both the JVM default locale and the resources configuration of the given
        // context. For "en", both become Locale("en").
        val newLocale = Locale(lang)
        val conf = Configuration(context.resources.configuration)
        Locale.setDefault(newLocale)
        conf.setLocale(newLocale)
        context.resources.updateConfiguration(
            conf,
            context.resources.displayMetrics
        )
    }

    fun setDevKey(context: Context, key: String) {
        // Writing to memory and storage keeps the getter's reload path consistent after a process
        // restart. An empty key is stored as well.
        developerKey = key

        PrefsStore.putString(context, "developerKey", key)
    }

    // Custom Colors
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setColor(colorKey: String, color: Int) {
        // Delegates to the current TelvoLioColors. The declared reflection exceptions must be
        // handled by Java callers.
        colors.setColor(colorKey, color)
    }

    internal fun updateCurrencyBalance(context: Context, currencyAdded: Int) {
        // Adds the amount, which may be negative, and persists the result as lastKnownBalance.
        // launchInternal reads that value when a payload has no balance.
        sessionCurrencyBalance += currencyAdded

        PrefsStore.putInt(context, "lastKnownBalance", sessionCurrencyBalance)
    }

    internal fun showSessionEndDialog(
        context: Context,
        clientGameName: String,
        currencyName: String,
        currencyIconUrl: String,
        currencyGained: Int
    ) {
        // Shown only when the last launch allowed it and the gain is positive; zero or negative
        // gains show nothing.
        if (shouldShowSessionEndDialog && currencyGained > 0) {
            RewardsSummaryDialog(
                context,
                clientGameName,
                currencyName,
                currencyIconUrl,
                currencyGained
            ).show()
        }
    }

    private fun showIneligibleDialog(context: Context) {
        context.logEvent("SDK_INELIGIBLE_DIALOG_SHOW")
        // Logs first, then shows a generic dialog built from the ineligible string resources.
        GenericDialog(
            context,
            "SDK_INELIGIBLE",
            R.string.telvolio_sdk_ineligible_dialog_title,
            R.string.telvolio_sdk_ineligible_dialog_body,
            R.string.telvolio_generic_ok
        ).show()
    }

    internal fun getHostAppIcon(context: Context): Drawable {
        val bitmap = context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap()
        // Clip the icon to a circle
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        // The corner radii are half the width and height, so the rounded rect becomes an ellipse
        // filling the bitmap. A 192 by 192 icon gets radii of 96, which makes a circle. SRC_ATOP
        // then draws the icon only where that shape is opaque.
        canvas.drawRoundRect(
            RectF(Rect(0, 0, bitmap.width, bitmap.height)),
            bitmap.width / 2f,
            bitmap.height / 2f,
            paint
        )
        val bitmapPaint = Paint()
        bitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        return BitmapDrawable(context.resources, output)
    }

    internal fun getHostAppName(context: Context): String {
        // Reads the label through its string resource id, so the manifest label must be a
        // resource.
        return context.getString(context.applicationInfo.labelRes)
    }

    internal fun isTelvoLioProcess(): Boolean {
        val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Before API 28 the process name is read by calling ActivityThread.currentProcessName
            // through reflection.
            val activityThread = Class.forName("android.app.ActivityThread")
            val getProcessName = activityThread.getDeclaredMethod(
                "currentProcessName"
            )
            getProcessName.invoke(null) as String
        }
        // Matches only the process named "<host package>:telvoLio". hostPid is empty until
        // tryInitialize or checkIfEligibleInternal sets it, so before then only a process named
        // ":telvoLio" would match.
        return pkg == hostPid + ":telvoLio"
    }

    // initialize tracking APIs
    private fun createTrackingApis() {
        // Each API gets its own provider. initializeServices later reaches these instances through
        // the holders.
        val loyaltyCoreApiProvider = LoyaltyCoreApiProvider()
        FraudApiHolder.value = FraudApi(loyaltyCoreApiProvider)

        val loyaltyReportApiProvider = LoyaltyReportApiProvider()
        TimeTrackingProvider.instance.value = TimeTrackingApi(loyaltyReportApiProvider)
    }

    private fun initTimePlay(context: Context) {
        val timeNotification = TimeNotification(context)
        // TimePlay, backed by a notification helper, is registered as the global game holder.
        GameHolderRegistry.value = TimePlay(timeNotification)
    }

    /**
     * Builds an AWS configuration from a raw JSON resource. It then sets up the Kinesis logger
     * with a file recorder in the cache directory, using Cognito credentials with a 3600-second
     * session. It also registers background submission, a repeating alarm, and session start and
     * end actions.
     */
    private fun initAnalytics(context: Context, hostApp: String) {
        // fetch configuration from raw file
        val configuration = JSONObject(
            context.resources
                .openRawResource(R.raw.telvolio_awsconfiguration)
                .bufferedReader()
                .use { it.readText() }
        )

        AnalyticsHolder.value = Analytics(AnalyticsUserProps())

        // Falls back to User.createBidId when no local user has been saved yet.
        val uid = UserProfileUpdater.getLocalUser(context)?.uid ?: User.createBidId(context)

        // initialize Kinesis Logger
        KinesisLogger.contextRef = WeakReference(context.applicationContext)
        KinesisLogger.streamName = "telvolio-sdk"
        // The logger's user id is the uid saved by login, or a generated bid id before any login.
        KinesisLogger.userId = uid
        val cacheDir = context.applicationContext.cacheDir
        KinesisLogger.recorder = FileRecorder(
            cacheDir,
            KinesisLogger.region,
            CognitoCredentialsProvider(
                AWSConfiguration(configuration)
            ).withSessionDuration(60 * 60)
        )

        // allow sync of pending requests
        AppLifecycleListener.addOnBackground(SubmitAllAction)

        val alarmReceiver = AlarmReceiver()
        val appContext = context.applicationContext
        // Set the alarm here.
        if (!alarmReceiver.isAlarmSet(appContext, 1)) {
            // Request code 1 and alarm_type 1 identify this alarm. Checking isAlarmSet on the same
            // code keeps repeated setup from scheduling a duplicate.
            val intent = Intent(appContext, AlarmReceiver::class.java)
            intent.putExtra("alarm_type", 1)
            val pIntent = PendingIntent.getBroadcast(appContext, 1, intent, 0)
            // The safe cast yields null when the service is unavailable, and then no alarm is set.
            val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // The alarm first fires now and then repeats every 300000 ms, which is five minutes,
            // waking the device.
            am?.setRepeating(
                AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().timeInMillis,
                300000L,
                pIntent
            )
        }

        // The prefix includes the host package name, so session keys are specific to each host
        // app.
        AnalyticsSession.sessionPrefix = "${hostApp}_ANALYTICS_SESSION_"

        // start session on foreground
        AppLifecycleListener.foregroundCallbacks.add(StartSessionAction(context))
        // end session on background
        AppLifecycleListener.addOnBackground(EndSessionAction(context))
    }
}
