/*
 * Presents a TimeNotification as a GameTimeApi by forwarding every member to the configuration
 * object given at construction. TimePlay holds no state of its own. Results, timing, null handling
 * and side effects all come from configuration. Arguments pass through unchanged, and return
 * values come back as configuration gives them. @JvmField exposes configuration to Java as a plain
 * field, and provider returns that same instance.
 */
package com.brinetia.timetracking

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import app.game.Game2
import app.installs.GameTimeApi
import app.notification.time.TimeNotification
import app.session.SyroRenTracker
import app.session.PlayerStats
import com.airbnb.lottie.LottieAnimationView
import app.syroren.streak.SyroRenBadge as BadgeBundle

/**
 * Wrapper around a [GameTimeApi].
 */
class TimePlay(@JvmField val configuration : TimeNotification): GameTimeApi{
    /**
     * Second name for configuration. Both lead to one object.
     */
    val provider: TimeNotification get() = configuration

    /**
     * These five carry no override, so they are extras beyond GameTimeApi and are reachable only
     * through a TimePlay reference.
     */
    fun isTrackingEnabled() = configuration.isTrackingEnabled()
    fun getIdleTimeoutMs() = configuration.getIdleTimeoutMs()
    /**
     * The flag and pid are passed as given. Any saving done through context happens inside
     * configuration.
     */
    fun setTrackingEnabled(context: Context, enabled: Boolean, pid: String) = configuration.setTrackingEnabled(context, enabled, pid)
    fun canShowOverlay(context: Context) = configuration.canShowOverlay(context)
    fun onPlayStarted(context: Context) = configuration.onPlayStarted(context)

    /**
     * From here every override forwards directly with no caching, so repeated calls can return
     * different values if configuration changes.
     */
    override fun getPlayingPid(): String = configuration.getPlayingPid()
    override fun getTierLevel(): Int = configuration.getTierLevel()
    /**
     * Suspends for as long as the configuration call does. Nothing is caught here, so exceptions
     * reach the caller.
     */
    override suspend fun sendInstalledApps(
        context: Context,
        installedApps: String,
        mistTime: Long
    ) = configuration.sendInstalledApps(context, installedApps, mistTime)

    /**
     * The list is handed over as received, with no filtering here.
     */
    override fun findGameByPid(pid: String, brinetiaGames: List<Game2>) = configuration.findGameByPid(pid, brinetiaGames)

    override fun updateGameState(context: Context, stats: PlayerStats) = configuration.updateGameState(context, stats)

    override fun findAnimationView(imageView: View?) = configuration.findAnimationView(imageView)

    /**
     * The fraud flag is forwarded without inspection, and TimePlay adds no check of its own.
     */
    override suspend fun resolveGameSession(
        context: Context,
        toSend: SyroRenTracker,
        playedGame: Game2,
        fraud: Boolean
    ) = configuration.resolveGameSession(context, toSend, playedGame, fraud)

    override suspend fun loadGameAsync(context: Context, pid: String) = configuration.loadGameAsync(context, pid)

    override fun getGameName(context: Context) = configuration.getGameName(context)

    /**
     * The delay reaches configuration unchanged in this and the other create-views methods, so its
     * unit and scheduling are decided there.
     */
    override fun createStartViews(
        context: Context,
        newStats: PlayerStats,
        delay: Long
    ) = configuration.createStartViews(context, newStats, delay)

    /**
     * BadgeBundle is the import alias of SyroRenBadge, so this signature uses the same type as the
     * interface.
     */
    override fun createBadgeViews(
        context: Context,
        newStats: PlayerStats,
        delay: Long,
        badgeInfo: BadgeBundle
    ) = configuration.createBadgeViews(context, newStats, delay, badgeInfo)

    override fun createNamedViews(
        context: Context,
        newStats: PlayerStats,
        delay: Long,
        title: String
    ) = configuration.createNamedViews(context, newStats, delay, title)

    /**
     * A null game is accepted and passed on as is.
     */
    override fun setPlaying(game: Game2?, isPlaying: Boolean) = configuration.setPlaying(game, isPlaying)

    override fun notifyGameChanged(context: Context, gameLevel: Int, game: Game2) =
        configuration.notifyGameChanged(context, gameLevel, game)

    override fun dispatchTouch(context: Context, event: MotionEvent, config: Any?) =
        configuration.dispatchTouch(context, event, config)

    /**
     * badgeInfo is nullable here, unlike in createBadgeViews, and a null reaches configuration.
     */
    override fun showBadge(
        context: Context,
        badgeInfo: BadgeBundle?,
        isTimeTrackFail: Boolean,
        gamePid: String
    ) = configuration.showBadge(context, badgeInfo, isTimeTrackFail, gamePid)

    override fun trackGameSession(context: Context, forceStart: Boolean, gamePid: String) =
        configuration.trackGameSession(context, forceStart, gamePid)

    /**
     * A null flameView is passed on rather than rejected.
     */
    override fun playAnimation(flameView: LottieAnimationView?, shouldAnimate: Boolean) =
        configuration.playAnimation(flameView, shouldAnimate)

    override fun isExpired(lastTouched: Long) = configuration.isExpired(lastTouched)

    override fun isInstalled(context: Context, currentApp: String) = configuration.isInstalled(context, currentApp)

    /**
     * T is kept, so configuration receives the caller's subtype list.
     */
    override fun <T : Game2> containsGame(context: Context, pid: String, brinetiaGames: List<T>) =
        configuration.containsGame(context, pid, brinetiaGames)

    /**
     * Returned as plain Int. No dp-to-pixel conversion happens here.
     */
    override fun getFirstTextPaddingTopDp(): Int = configuration.getFirstTextPaddingTopDp()
    override fun createEndViews(context: Context, newStats: PlayerStats, delay: Long) =
        configuration.createEndViews(context, newStats, delay)

    override fun createEndNamedViews(
        context: Context,
        newStats: PlayerStats,
        delay: Long,
        message: String
    ) = configuration.createEndNamedViews(context, newStats, delay, message)

    /**
     * Lifecycle calls such as this, onResume and onPause only forward. isActive and isPaused
     * therefore reflect configuration alone.
     */
    override fun dismissOverlay(context: Context) = configuration.dismissOverlay(context)

    override fun getMaxSessions(): Int = configuration.getMaxSessions()
    override fun createHeaderViews(context: Context, newStats: PlayerStats, delay: Long) =
        configuration.createHeaderViews(context, newStats, delay)

    override fun createHeaderNamedViews(
        context: Context,
        newStats: PlayerStats,
        delay: Long,
        title: String
    ) = configuration.createHeaderNamedViews(context, newStats, delay, title)

    override fun refreshState(context: Context) = configuration.refreshState(context)

    override fun getTextPaddingStartDp(): Int = configuration.getTextPaddingStartDp()
    override fun getLastPid(context: Context) = configuration.getLastPid(context)

    override fun createFooterViews(context: Context, newStats: PlayerStats, delay: Long) =
        configuration.createFooterViews(context, newStats, delay)

    override fun getPopupTextsId(): Int = configuration.getPopupTextsId()
    override fun createOverlayViews(context: Context, newStats: PlayerStats, delay: Long) =
        configuration.createOverlayViews(context, newStats, delay)

    override fun onResume(context : Context) = configuration.onResume(context)

    override fun getPopupLayoutId(): Int = configuration.getPopupLayoutId()
    override fun getLabel(context: Context) = configuration.getLabel(context)

    override fun createIconViews(context: Context, newStats: PlayerStats, delay: Long) =
        configuration.createIconViews(context, newStats, delay)

    override fun getPopupClickId(): Int = configuration.getPopupClickId()
    override fun getPackageName(context: Context) = configuration.getPackageName(context)

    override fun onPause(context : Context) = configuration.onPause(context)

    override fun getPopupIconsId(): Int = configuration.getPopupIconsId()
    override fun getEntryDurationMs(): Int = configuration.getEntryDurationMs()
    override fun createView(context: Context) = configuration.createView(context)
    override fun isActive(): Boolean = configuration.isActive()
    override fun isReady(context: Context) = configuration.isReady(context)

    /**
     * Start and elapsed times come straight from configuration, with no arithmetic between them
     * here.
     */
    override fun getStartTime(): Long = configuration.getStartTime()
    override fun getElapsedTime(): Long = configuration.getElapsedTime()
    override fun isPaused(): Boolean = configuration.isPaused()
    override fun fetchData() = configuration.fetchData()

    override fun getIconPaddingTopDp(): Int = configuration.getIconPaddingTopDp()
    override fun getIconStepDp(): Int = configuration.getIconStepDp()
    override fun getTitle(): String = configuration.getTitle()
    /**
     * The Intent is returned as configuration supplies it, with no extras added here.
     */
    override fun getLaunchIntent(): Intent = configuration.getLaunchIntent()
    override fun getTextPaddingTopDp(): Int = configuration.getTextPaddingTopDp()
    override fun getTimestamp(): Long = configuration.getTimestamp()
    override fun getTextStepDp(): Int = configuration.getTextStepDp()
    override fun getUrl(): String = configuration.getUrl()
    override fun getDuration(): Long = configuration.getDuration()
    override fun isEnabled(): Boolean = configuration.isEnabled()
    override fun getColor(): Int = configuration.getColor()
    override fun getFirstIconPaddingTopDp(): Int = configuration.getFirstIconPaddingTopDp()
    /**
     * Only forwards. TimePlay keeps no resources of its own to release.
     */
    override fun onDestroy() = configuration.onDestroy()
}
