package app.timetracking.tasks

import app.game.Game2
import app.installs.GameHolderRegistry
import app.session.PlayerStats
import com.brinetia.timetracking.services.TimeService

class PendingPlayUpdate(private val owner: SessionOwner) {

    suspend fun execute() {
        val service = owner.getService()
        val appId = service.currentApp

        val timePlay = GameHolderRegistry.getInstance().timePlay
        var game: Game2? = null
        var stats: PlayerStats? = null

        if (timePlay != null) {
            // A null lookup result leaves both game and stats null, so nothing is sent.
            val pair = timePlay.configuration.findGameAndStats(service, appId) ?: Pair(null, null)
            game = pair.first
            stats = pair.second
        }

        // An update is sent only for a new daily pass streak, and only when both game and stats
        // were found.
        if (game != null && stats != null && stats.dailyPassNewStreak > 0) {
            val types = ArrayList<Int>()
            TimeService.addGameStatsTypes(service, types, stats)
            val addStats = stats.addStats(service.currentStats)
            service.sendNotification(types, addStats, game)
        }
    }
}
