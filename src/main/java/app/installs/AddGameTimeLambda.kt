/*
 * Resumes play-time tracking for one game: it resolves the session through the TimePlay
 * configuration, marks the result as playing, logs whether a game came back, and calls back only
 * when one did.
 */
package app.installs

import android.content.Context
import app.analytics.AnalyticsHolder
import app.game.Game2
import app.session.SyroRenTracker
import com.brinetia.timetracking.TimePlay

suspend fun addGameTime(
    timePlay: TimePlay,
    context: Context,
    gameConfig: SyroRenTracker,
    game: Game2,
    onComplete: (() -> Unit)?
) {
    // Only the game half of the returned pair is kept; the stats are dropped.
    val resolvedGame = timePlay.configuration.resolveGameSession(context, gameConfig, game, false).first
    timePlay.configuration.setPlaying(resolvedGame, true)
    if (resolvedGame != null) {
        AnalyticsHolder.analytics?.logEvent("ADD_GAME_TIME_RESUME_SUCCESS", context)
        onComplete?.invoke()
    } else {
        AnalyticsHolder.analytics?.logEvent("ADD_GAME_TIME_RESUME_FAIL", context)
    }
}
