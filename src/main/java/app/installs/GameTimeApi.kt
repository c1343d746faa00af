/*
 * Declares the contract for a game-time provider: layout ids and dp sizes, session and timing
 * queries, install checks, badge and animation handling, and many builders that each return a pair
 * of views from a context, PlayerStats and a time. Suspend members resolve or load a game with its
 * stats and send the installed-apps string, so they must be called from a coroutine.
 */
package app.installs

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import app.game.Game2
import app.network.route.RouteResult
import app.session.SyroRenTracker
import app.session.PlayerStats
import com.airbnb.lottie.LottieAnimationView
import app.syroren.streak.SyroRenBadge as BadgeBundle
import kotlin.Pair
import org.json.JSONObject

interface GameTimeApi {

     fun getPopupTextsId(): Int

     fun getPopupLayoutId(): Int

     fun isActive(): Boolean

     fun getPackageName(context: Context): String

     fun getTextStepDp(): Int

     fun getPopupIconsId(): Int

     fun getIconPaddingTopDp(): Int

     fun getEntryDurationMs(): Int

     fun isReady(context: Context): Boolean

     fun getTierLevel(): Int

     fun getLastPid(context: Context): String

     fun getFirstTextPaddingTopDp(): Int

     fun getMaxSessions(): Int

     fun getGameName(context: Context): String

     fun isExpired(time: Long): Boolean

     fun isEnabled(): Boolean

     fun getPlayingPid(): String

     fun getLabel(context: Context): String

     fun getColor(): Int

    fun getTimestamp(): Long

     fun getTextPaddingStartDp(): Int

     fun getDuration(): Long

     fun getStartTime(): Long

     fun getElapsedTime(): Long

     fun getLaunchIntent(): Intent

     fun getIconStepDp(): Int

     fun isPaused(): Boolean

     fun fetchData(): Any?

     fun onDestroy()

     fun getFirstIconPaddingTopDp(): Int

    fun getTextPaddingTopDp(): Int

     fun getPopupClickId(): Int

     fun getUrl(): String

     fun getTitle(): String

     fun isInstalled(context: Context, packageName: String): Boolean

     fun updateGameState(context: Context, stats: PlayerStats): PlayerStats

     fun trackGameSession(context: Context, isActive: Boolean, id: String)

     /**
      * BadgeBundle is the import alias of SyroRenBadge; a null badge is allowed here but not in
      * createBadgeViews.
      */
     fun showBadge(
         context: Context,
         badgeInfo: BadgeBundle?,
         isTimeTrackFail: Boolean,
         gamePid: String
     )

    fun playAnimation(lottieView: LottieAnimationView?, isVisible: Boolean)

     fun setPlaying(game: Game2?, isPlaying: Boolean)

     fun refreshState(context: Context)

     /**
      * Each create*Views method returns a Pair of two views; the Named variants take an extra name
      * string.
      */
     fun createEndViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

     fun createEndNamedViews(context: Context, stats: PlayerStats, time: Long, name: String): Pair<View, View>

     /**
      * Accepts a list of any Game2 subtype.
      */
     fun <T : Game2> containsGame(context: Context, packageName: String, games: List<T>): Boolean

    /**
     * The nullable result allows for no match.
     */
    fun findGameByPid(pid: String, games: List<Game2>): Game2?

     fun dismissOverlay(baseContext: Context)

     /**
      * The first element of the pair is null when no game resolves; addGameTime treats that as
      * failure but still passes it to setPlaying.
      */
     suspend fun resolveGameSession(
         context: Context,
         syroRenTracker: SyroRenTracker,
         game: Game2,
         checkIgnored: Boolean
     ): Pair<Game2?, PlayerStats>

     /**
      * The result may be null, and through the out projection its payload can be any JSONObject
      * subtype.
      */
     suspend fun sendInstalledApps(context: Context, installedApps: String, mistTime: Long): RouteResult<out JSONObject>?

     fun onResume(context: Context)

     fun onPause(context: Context)

    fun notifyGameChanged(context: Context, index: Int, brinetiaGame: Game2)

     fun createStartViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

     fun createBadgeViews(
         context: Context,
         stats: PlayerStats,
         time: Long,
         badgeBundle: BadgeBundle
     ): Pair<View, View>

     fun createHeaderNamedViews(context: Context, stats: PlayerStats, time: Long, name: String): Pair<View, View>

     fun createFooterViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

     fun createIconViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

    fun findAnimationView(childView: View?): LottieAnimationView?

     fun createOverlayViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

     fun createNamedViews(context: Context, stats: PlayerStats, time: Long, name: String): Pair<View, View>

     fun createView(context: Context): View

     fun createHeaderViews(context: Context, stats: PlayerStats, time: Long): Pair<View, View>

     fun dispatchTouch(context: Context, event: MotionEvent, data: Any?)

     /**
      * Unlike resolveGameSession, the whole pair is nullable, so callers must handle a missing
      * result as well as a missing game.
      */
     suspend fun loadGameAsync(context: Context, pid: String): Pair<Game2?, PlayerStats>?
}
