package app.timetracking.tasks

import app.game.Game2
import app.installs.GameHolderRegistry
import app.session.SyroRenTracker
import app.session.PlaySession
import com.brinetia.timetracking.services.TimeService

class SessionTickCoroutine(
    private val service: TimeService,
    private val session: PlaySession,
    private val game: Game2,
    private val forceNotification: Boolean
) {
    suspend fun execute() {
        // With no TimePlay registered, the tick does nothing.
        val timePlay = GameHolderRegistry.getInstance().timePlay ?: return
        val tracker = SyroRenTracker(session.name)
        tracker.addSession(session)

        val pair = timePlay.configuration.tick(service, tracker, game, forceNotification)
        val updatedGame = pair.first
        val newStats = pair.second
        // The game update is applied even when the stats check below ends the tick early.
        TimeService.replaceGame(service, updatedGame)

        // 60 s after the last notification when nothing is pending, or 90 s in any case
        val warnThreshold = 60_000L + service.lastNotificationTime
        val idleThreshold = service.lastNotificationTime + 90_000L

        val oldStats = service.currentStats
        // When stats are missing, nothing is sent and the game is not marked synced.
        if (updatedGame == null || newStats == null || oldStats == null) {
            return
        }

        // Type 0 is always first in the list.
        val notificationIds = arrayListOf(0)

        // A player level-up together with a game level-up sends types 1 to 4 and returns early
        // after marking the game synced.
        if (newStats.playerLevel > oldStats.playerLevel && newStats.playerLevel > 1) {
            if (newStats.gameLevel > oldStats.gameLevel) {
                notificationIds.addAll(listOf(1, 2, 3, 4))
                TimeService.addGameStatsTypes(service, notificationIds, newStats)
                val addedStats = newStats.addStats(oldStats)
                service.sendNotification(notificationIds, addedStats, game)
                timePlay.configuration.markGameSynced(updatedGame, false)
                return
            }
        }

        if (newStats.playerLevel > oldStats.playerLevel && newStats.playerLevel > 1) {
            notificationIds.addAll(listOf(2, 4))
            TimeService.addGameStatsTypes(service, notificationIds, newStats)
            val addedStats = newStats.addStats(oldStats)
            service.sendNotification(notificationIds, addedStats, game)
        } else if (newStats.gameLevel > oldStats.gameLevel) {
            // oldStats is service.currentStats, so the new game level is written into the
            // service's stats.
            oldStats.gameLevel = newStats.gameLevel

            notificationIds.addAll(listOf(1, 2))
            // Type 3 is added only when player XP rose.
            if (newStats.playerXp > oldStats.playerXp) {
                notificationIds.add(3)
            }

            TimeService.addGameStatsTypes(service, notificationIds, newStats)
            val addedStats = newStats.addStats(oldStats)
            service.sendNotification(notificationIds, addedStats, game)
        } else if (newStats.dailyPassNewStreak > 0) {
            TimeService.addGameStatsTypes(service, notificationIds, newStats)
            val addedStats = newStats.addStats(oldStats)
            service.sendNotification(notificationIds, addedStats, game)
        } else {
            val nowMillis = System.currentTimeMillis()
            val timeForUpdate = nowMillis > warnThreshold
            // True when no notifications are pending.
            val pendingNotifications = service.pendingNotifications == 0

            // Example: with lastNotificationTime at 1,000,000, an update can go out after
            // 1,060,000 if nothing is pending. After 1,090,000 it goes out regardless.
            if ((timeForUpdate && pendingNotifications) || nowMillis > idleThreshold) {
                TimeService.addGameStatsTypes(service, notificationIds, newStats)
                service.sendNotification(arrayListOf(0), newStats.addStats(oldStats), game)
            } else {
                oldStats.addStats(newStats)
                timePlay.configuration.handleGameLevel(service, newStats.gameLevel, game)
            }
        }

        timePlay.configuration.markGameSynced(updatedGame, false)
    }
}
