/*
 * Keeps one play session in memory and turns launches, pauses and touches into the state the
 * tracking service reads. playingPid, sessionStart and paused are written by setPlaying,
 * trackGameSession, onPlayStarted and the pause callbacks, while lastStats caches the latest
 * stats, replaced by updateGameState, buildWelcomeStats and the request paths. Requests go through
 * TimeTrackingProvider's api with executeRequest on Dispatchers.IO, and each path returns empty or
 * null results when no api exists. The popup builders each turn one field of the given PlayerStats
 * into an icon and text pair.
 */
package app.notification.time

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.game.Game2
import app.image2.ImageLoader
import app.installs.GameTimeApi
import app.levelup.GameLevelUpBundle
import app.network.route.RouteResult
import app.notifications.GameNotificationService
import app.prefs.PrefsStore
import app.prefs.SpanFormatter
import app.session.PlayerStats
import app.session.SyroRenTracker
import app.syroren.streak.SyroRenBadge as BadgeBundle
import app.telvolio.launch.TelvoLioLauncher
import app.timetracking.AddTimeRequest
import app.timetracking.BatchAddRequest
import app.timetracking.GameLaunchRequest
import app.timetracking.TimeTrackingProvider
import app.util.getTimeZoneOffset
import app.util2.RequestSigner
import com.airbnb.lottie.LottieAnimationView
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.managers.PermissionsManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import com.brinetia.loyaltyplaymixlist.utils.NotificationSender
import com.brinetia.telvolio.R
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.user.User
import com.brinetia.timetracking.services.NotificationService
import com.brinetia.timetracking.services.TimeService
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The SDK's play-time configuration, handed to TimePlay: it starts TimeService for a launched game,
 * supplies the sticky and idle notification texts and channel, the overlay window type and the
 * in-game popup views, and sends the three time-tracking requests, whose answers give the player's
 * stats, the level-up bundle and the session's earnings.
 */
class TimeNotification(context: Context) : GameTimeApi {

    /**
     * Held so this object can outlive any activity that created it; used where no context is
     * passed, such as preference reads and the idle strings.
     */
    private val appContext = context.applicationContext
    /**
     * Empty means no session; isActive, getGameName, getPayload and shouldShowTracking all depend
     * on it.
     */
    private var playingPid = ""
    /**
     * Zero means not started: getElapsedTime then reports 0, and only then does onPlayStarted set
     * it.
     */
    private var sessionStart = 0L
    private var paused = false
    /**
     * Null until the first server answer or welcome stats; until then getTierLevel reports 0 and
     * loadGameAsync an empty PlayerStats.
     */
    private var lastStats: PlayerStats? = null

    // ---- session state ----

    override fun getPlayingPid() = playingPid
    override fun getPackageName(context: Context) = TelvoLio.hostPid
    override fun isActive() = playingPid.isNotEmpty()
    override fun isPaused() = paused
    override fun getTimestamp() = sessionStart
    override fun getStartTime() = sessionStart
    /**
     * Example: a start of 1,000 and a current time of 61,000 give 60,000 ms.
     */
    override fun getElapsedTime() = if (sessionStart == 0L) 0L else System.currentTimeMillis() - sessionStart
    override fun getDuration() = getIdleTimeoutMs()
    /**
     * Measures against the 90,000 ms idle timeout in wall-clock ms: a time 100,000 ms ago is
     * expired, one exactly 90,000 ms ago is not.
     */
    override fun isExpired(time: Long) = System.currentTimeMillis() - time > getDuration()
    override fun isEnabled() = isTrackingEnabled()
    /**
     * Both overlay and usage access are needed; if either is missing, the result is false.
     */
    override fun isReady(context: Context) =
        PermissionsManager.hasDisplayOverlay(context) && PermissionsManager.hasUsageAccess(context)
    override fun getTierLevel() = lastStats?.playerLevel ?: 0
    override fun getMaxSessions() = 1
    override fun fetchData(): Any? = lastStats
    override fun getLastPid(context: Context) = PrefsStore.getString(context, "last_launched_game")
    /**
     * Empty when nothing is playing or GameManager doesn't know the game.
     */
    override fun getGameName(context: Context) = GameManager.findGame(playingPid)?.title ?: ""
    override fun getLabel(context: Context) = TelvoLio.getHostAppName(context)
    override fun getUrl() = TelvoLio.currencyIcon
    override fun getTitle() = TelvoLio.currencyName
    /**
     * NEW_TASK lets a non-activity context such as the service start it; CLEAR_TOP removes
     * activities stacked above an existing MainActivity in that task.
     */
    override fun getLaunchIntent(): Intent = Intent(appContext, MainActivity::class.java)
        .putExtra("show_mixlist_first", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    override fun isInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Matches on packageNumber only; the context is not read.
     */
    override fun <T : Game2> containsGame(context: Context, packageName: String, games: List<T>) =
        games.any { it.packageNumber == packageName }

    /**
     * Games the service was handed first, then every game the SDK knows.
     */
    override fun findGameByPid(pid: String, games: List<Game2>): Game2? =
        games.firstOrNull { it.packageNumber == pid } ?: GameManager.findGame(pid)

    /**
     * Not playing clears the pid and sets paused; playing with a null game also clears the pid but
     * leaves paused false, so isActive turns false in both cases.
     */
    override fun setPlaying(game: Game2?, isPlaying: Boolean) {
        playingPid = if (isPlaying && game != null) game.packageNumber else ""
        paused = !isPlaying
    }

    override fun onResume(context: Context) {
        paused = false
    }

    override fun onPause(context: Context) {
        paused = true
    }

    /**
     * paused and lastStats are kept, so the next session starts with the old cached stats.
     */
    override fun onDestroy() {
        playingPid = ""
        sessionStart = 0L
    }

    override fun refreshState(context: Context) {
        // Copies the stored preference into TimeService's shared flag; setTrackingEnabled writes
        // both together.
        TimeService.trackingEnabled = isTrackingEnabled()
    }

    /**
     * Only Game instances are written back; other Game2 types and the index are ignored.
     */
    override fun notifyGameChanged(context: Context, index: Int, brinetiaGame: Game2) {
        (brinetiaGame as? Game)?.let { GameManager.replaceGame(it, true) }
    }

    // ---- launching and tracking ----

    /**
     * A start begins tracking the game: TimeService watches it, and the launch is reported. An end
     * stops tracking that game.
     */
    override fun trackGameSession(context: Context, isActive: Boolean, id: String) {
        if (!isActive) {
            // Only the session with the same id ends, and sessionStart is left as it was.
            if (playingPid == id) playingPid = ""
            return
        }
        playingPid = id
        // The start time is reset on every start, even for the id already playing.
        sessionStart = System.currentTimeMillis()
        // With tracking off, the session is still recorded and the launch still reported; only
        // TimeService is not started.
        if (isTrackingEnabled()) {
            context.startService(Intent(context, TimeService::class.java).putExtra("launched_game_extra", id))
        }
        // Without an api, the state set above stays but nothing is reported.
        val api = TimeTrackingProvider.instance.value ?: return
        // GlobalScope ties the request to no lifecycle, and the result is handled on the main
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            val result = api.executeRequest(context, Dispatchers.IO) {
                GameLaunchRequest(api, getTimeZoneOffset(), id, User.createBidId(context), RequestSigner.batteryPlugType(context)).send()
            }
            // Only a success updates lastStats, from its stats object; a failed launch report
            // changes nothing.
            if (result is RouteResult.Success) updateGameState(context, PlayerStats.EMPTY.fromJson(JSONParser.getJSONObject(result.data, "stats")))
        }
    }

    override fun updateGameState(context: Context, stats: PlayerStats): PlayerStats {
        lastStats = stats
        return stats
    }

    /**
     * Sends today's play time of the game (install/addtime) and returns the game and the stats the
     * servers answer with; what was earned is added to the session's balance.
     */
    override suspend fun resolveGameSession(
        context: Context,
        syroRenTracker: SyroRenTracker,
        game: Game2,
        checkIgnored: Boolean
    ): Pair<Game2?, PlayerStats> {
        val api = TimeTrackingProvider.instance.value ?: return Pair(null, PlayerStats())
        // A game that is not a Game, or has no campaign for units, sends an empty campaign id.
        val campaign = (game as? Game)?.getCampaignForUnits()?.campId ?: ""
        val result = api.executeRequest(context, Dispatchers.IO) {
            AddTimeRequest(api, syroRenTracker, User.createBidId(context), getTimeZoneOffset(),
                RequestSigner.batteryPlugType(context), checkIgnored, campaign).send()
        }
        // A failed request returns the same empty pair as a missing api, so lastStats and the
        // balance stay untouched.
        if (result !is RouteResult.Success) return Pair(null, PlayerStats())
        val stats = updateGameState(context, PlayerStats.EMPTY.fromJson(JSONParser.getJSONObject(result.data, "stats")))
        // The server's game replaces the one passed in; without a game object, the caller's game
        // comes back.
        val updatedGame = JSONParser.getJSONObject(result.data, "game")?.let { Game(it) } ?: game
        // Example: 5 game-level units, 3 player-level units and a daily pass reward of 2 add 10 to
        // the balance.
        TelvoLio.updateCurrencyBalance(context, stats.addedGameLevelUnits + stats.addedPlayerLevelUnits + stats.dailyPassReward)
        return Pair(updatedGame, stats)
    }

    /**
     * Reports the installed apps (user/apps/batchadd).
     */
    override suspend fun sendInstalledApps(context: Context, installedApps: String, mistTime: Long): RouteResult<out JSONObject>? {
        val api = TimeTrackingProvider.instance.value ?: return null
        // Returns null without an api; otherwise the route result is passed back unchanged.
        return api.executeRequest(context, Dispatchers.IO) { BatchAddRequest(api, installedApps, User.createBidId(context), mistTime).send() }
    }

    /**
     * Makes no request: it pairs the known game, possibly null, with the cached stats.
     */
    override suspend fun loadGameAsync(context: Context, pid: String): Pair<Game2?, PlayerStats>? =
        Pair(GameManager.findGame(pid), lastStats ?: PlayerStats())

    /**
     * forceNotification is passed on as checkIgnored.
     */
    suspend fun tick(service: TimeService, tracker: SyroRenTracker, game: Game2, forceNotification: Boolean) =
        resolveGameSession(service, tracker, game, forceNotification)

    /**
     * fraud is passed on as checkIgnored.
     */
    suspend fun updateSyroRen(service: TimeService, tracker: SyroRenTracker, game: Game2, fraud: Boolean) =
        resolveGameSession(service, tracker, game, fraud)

    /**
     * An empty list sends the lookup straight to GameManager; the stats in the pair may be null.
     */
    fun findGameAndStats(service: TimeService, appId: String): Pair<Game2?, PlayerStats?>? =
        findGameByPid(appId, emptyList())?.let { Pair(it, lastStats) }

    /**
     * saved is not read, and only Game instances are queued.
     */
    fun markGameSynced(game: Game2?, saved: Boolean) {
        (game as? Game)?.let { GameManager.addKeepDirtyGame(it) }
    }

    /**
     * A game level above the game's stores the level-up bundle that PromoDialogManager shows.
     */
    fun handleGameLevel(service: TimeService, level: Int, game: Game2) {
        // Example: level 5 for a game at level 4 stores a bundle; level 4 or lower does nothing.
        if (level <= game.gameLevel) return
        // The units come from the last cached stats, or 0 when none are cached.
        val bundle = GameLevelUpBundle(level, lastStats?.addedGameLevelUnits ?: 0, game.title, game.bestImage, game.imgList)
        // Each new level overwrites the earlier bundle under the same key.
        PrefsStore.putString(service, "levelUpBundle", Gson().toJson(bundle))
    }

    fun buildWelcomeStats(context: Context, stats: PlayerStats): PlayerStats = stats.also { lastStats = it }

    // ---- tracking settings ----

    fun isTrackingEnabled() = PrefsStore.getBoolean(appContext, "time_tracking_enabled", true)

    /**
     * Writes the preference and the TimeService flag together; turning tracking off then ends
     * pid's session through trackGameSession, which acts only if pid is the one playing.
     */
    fun setTrackingEnabled(context: Context, enabled: Boolean, pid: String) {
        PrefsStore.putBoolean(context, "time_tracking_enabled", enabled)
        TimeService.trackingEnabled = enabled
        if (!enabled) trackGameSession(context, false, pid)
    }

    fun isTrackingActive() = isTrackingEnabled()
    /**
     * All four are milliseconds: 90, 60, 30 and 600 seconds.
     */
    fun getIdleTimeoutMs() = 90_000L
    fun getIdleNotificationDelayMs() = 60_000L
    fun getLaunchGraceMs() = 30_000L
    fun getGameTimeoutMs() = 600_000L
    /**
     * Uses SystemClock.elapsedRealtime, so lastInteractionTime must come from that clock, unlike
     * the wall-clock times isExpired takes. Example: a last touch at 10,000 and now 70,001 give
     * true.
     */
    fun isIdleSince(lastInteractionTime: Long) = SystemClock.elapsedRealtime() > lastInteractionTime + getIdleNotificationDelayMs()

    /**
     * The host game itself gets no session.
     */
    fun isWelcomeGame(context: Context, pid: String) = pid == TelvoLio.hostPid

    /**
     * A game the SDK launched is tracked even when the service's list doesn't hold it.
     */
    fun shouldShowTracking(context: Context, pid: String, games: List<Game2>) = pid.isNotEmpty() && pid == playingPid

    /**
     * Needs only the overlay permission, unlike isReady.
     */
    fun canShowOverlay(context: Context) = PermissionsManager.hasDisplayOverlay(context)

    fun onPlayStarted(context: Context) {
        // Keeps an existing start, so repeated calls within a session don't reset the elapsed
        // time.
        if (sessionStart == 0L) sessionStart = System.currentTimeMillis()
    }

    fun onServiceStarted(service: TimeService) = onPlayStarted(service)

    // ---- notifications ----

    fun getChannelId(context: Context): String = context.getString(R.string.telvolio_channel)
    /**
     * Runs on every call; re-creating an existing channel leaves its importance as first set.
     */
    fun prepareChannel(context: Context) = NotificationSender().createChannel(context, getChannelId(context))
    fun isStickyEnabled() = true
    fun getStickyTitle(context: Context): String = context.getString(R.string.telvolio_recording_on_dialog_title)
    /**
     * The host app's name fills the message's format argument.
     */
    fun getStickyText(context: Context): String =
        String.format(context.getString(R.string.telvolio_recording_on_dialog_message), TelvoLio.getHostAppName(context))
    /**
     * Uses the app's own icon resource.
     */
    fun getSmallIcon() = appContext.applicationInfo.icon
    /**
     * Same launch as getLaunchIntent, with show_foreground_notification_dialog added.
     */
    fun getContentIntent(): Intent = getLaunchIntent().putExtra("show_foreground_notification_dialog", true)
    fun getIdleTitle(): String? = appContext.getString(R.string.telvolio_time_track_fail_title)
    fun getIdleMessage(): String? = appContext.getString(R.string.telvolio_time_track_fail_message)

    /**
     * Asks a player who stopped touching the game whether they are still playing; a touch cancels
     * it (notification 1996).
     */
    fun showIdleNotification(context: Context) {
        // On API 26 and later the channel must exist before posting, or the notification is not
        // shown.
        prepareChannel(context)
        // Auto-cancel removes it on tap, and the fixed id makes a later post replace this one
        // instead of adding another.
        val notification = NotificationCompat.Builder(context, getChannelId(context))
            .setSmallIcon(getSmallIcon())
            .setContentTitle(context.getString(R.string.telvolio_idle_notification_title))
            .setContentText(context.getString(R.string.telvolio_idle_notification_message))
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1996, notification)
    }

    // ---- in-game popup ----

    val overlayType get() = TelvoLioLauncher.getOverlayWindowType()
    override fun getColor() = overlayType
    fun getPayload(): Any? = playingPid

    override fun dispatchTouch(context: Context, event: MotionEvent, data: Any?) {
        // Any touch on the popup clears paused; the event and data are not read.
        paused = false
    }

    /**
     * With a null root, the layout params of the layout's own root are not applied at inflation.
     */
    override fun createView(context: Context): View =
        LayoutInflater.from(context).inflate(R.layout.telvolio_notification_popup, null)

    override fun getPopupLayoutId() = R.id.telvolio_notification_layout
    override fun getPopupClickId() = R.id.telvolio_notification_click
    override fun getPopupIconsId() = R.id.telvolio_notification_icons
    override fun getPopupTextsId() = R.id.telvolio_notification_texts
    /**
     * 2000 is in milliseconds; the values below are in dp.
     */
    override fun getEntryDurationMs() = 2000
    override fun getTextStepDp() = 8
    override fun getIconStepDp() = 14
    override fun getTextPaddingStartDp() = 6
    override fun getFirstTextPaddingTopDp() = 4
    override fun getFirstIconPaddingTopDp() = 2
    override fun getTextPaddingTopDp() = 2
    override fun getIconPaddingTopDp() = 4

    /**
     * A tap on the popup opens the SDK: the game's details after a time-track failure, the list
     * otherwise.
     */
    override fun showBadge(context: Context, badgeInfo: BadgeBundle?, isTimeTrackFail: Boolean, gamePid: String) {
        // The overlay service is stopped before either screen opens.
        dismissOverlay(context)
        // The game is null when GameManager doesn't know gamePid, and it is passed on as it is.
        if (isTimeTrackFail) GameNotificationService.launch(context, GameManager.findGame(gamePid))
        else context.startActivity(getLaunchIntent())
    }

    override fun dismissOverlay(baseContext: Context) {
        baseContext.stopService(Intent(baseContext, NotificationService::class.java))
    }

    override fun playAnimation(lottieView: LottieAnimationView?, isVisible: Boolean) {
        // A null view does nothing in either case.
        if (isVisible) lottieView?.playAnimation() else lottieView?.cancelAnimation()
    }

    /**
     * Any view that is not a LottieAnimationView gives null.
     */
    override fun findAnimationView(childView: View?) = childView as? LottieAnimationView

    /**
     * Returns the icon view first and the text view second; the icon defaults to the currency icon
     * and is loaded from its URL.
     */
    private fun views(context: Context, text: CharSequence, icon: String = TelvoLio.currencyIcon): Pair<View, View> {
        val iconView = ImageView(context)
        ImageLoader.loadUrl(iconView, icon)
        val textView = TextView(context).apply {
            this.text = text
            setTextColor(TelvoLio.colors.primaryText)
        }
        return Pair(iconView, textView)
    }

    /**
     * The value is turned into text with toString before it fills the string's placeholder.
     */
    private fun fill(context: Context, res: Int, value: Any) = SpanFormatter.fillPlaceholder(context.getString(res), value.toString())

    /**
     * The game name comes before the formatted game XP.
     */
    override fun createHeaderNamedViews(context: Context, stats: PlayerStats, time: Long, name: String) =
        views(context, "$name ${fill(context, R.string.telvolio_gxp_history_recycler_amount, stats.addedGameXp)}")

    override fun createHeaderViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_gxp_history_recycler_amount, stats.addedPlayerXp))

    override fun createNamedViews(context: Context, stats: PlayerStats, time: Long, name: String) =
        views(context, "$name ${fill(context, R.string.telvolio_level_num, stats.gameLevel)}")

    override fun createEndViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_level_num, stats.playerLevel))

    /**
     * Shows the sum of both level-unit gains: 4 and 6 show as 10 in the plus-number string.
     */
    override fun createOverlayViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_plus_number, stats.addedGameLevelUnits + stats.addedPlayerLevelUnits))

    override fun createIconViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_level_num, stats.gameLevel))

    override fun createStartViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_plus_number, stats.dailyPassReward))

    override fun createFooterViews(context: Context, stats: PlayerStats, time: Long) =
        views(context, fill(context, R.string.telvolio_daily_play_dialog_streak, stats.dailyPassNewStreak))

    /**
     * Shows the badge bundle's max streak rather than a field of the stats.
     */
    override fun createBadgeViews(context: Context, stats: PlayerStats, time: Long, badgeBundle: BadgeBundle) =
        views(context, fill(context, R.string.telvolio_daily_play_dialog_streak, badgeBundle.maxStreak))

    /**
     * Shows only the name, with no formatting.
     */
    override fun createEndNamedViews(context: Context, stats: PlayerStats, time: Long, name: String) =
        views(context, name)
}
