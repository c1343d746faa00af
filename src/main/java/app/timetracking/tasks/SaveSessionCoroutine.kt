package app.timetracking.tasks

import app.game.Game2
import app.session.SyroRenTracker
import app.session.PlaySession
import com.brinetia.timetracking.TimePlay
import com.brinetia.timetracking.services.TimeService

class SaveSessionCoroutine(
    private val service: TimeService,
    private val play: TimePlay,
    private val session: PlaySession,
    private val game: Game2
) {
    suspend fun execute() {
        // The tracker holds only this one session.
        val tracker = SyroRenTracker(session.name)
        tracker.addSession(session)
        val pair = play.configuration.updateSyroRen(service, tracker, game, false)
        val updatedGame = pair.first
        TimeService.replaceGame(service, updatedGame)
        // Saving passes true here, while the periodic tick passes false.
        play.configuration.markGameSynced(updatedGame, true)
    }
}
