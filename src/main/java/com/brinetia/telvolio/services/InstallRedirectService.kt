/*
 * Polls, on the period of 500 set below, for a package installer session whose package name
 * matches the game taken from the start intent. When such a session exists, it logs an install
 * event, opens a back stack of main, game details and install screens, and stops itself.
 * onStartCommand has to set game first, because the callback does nothing while game is null.
 */
package com.brinetia.telvolio.services

import android.content.Intent
import android.os.Build
import app.util.logEvent
import app.base.service.PeriodicService
import com.brinetia.telvolio.game.InstallActivity
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.loyaltyplaymixlist.data.Game

class InstallRedirectService : PeriodicService() {
    /**
     * Null until onStartCommand reads the "game" extra, and every tick is skipped while it stays
     * null.
     */
    var game: Game? = null

    init {
        period = 500
        callback = {
            game?.let {
                val packageName = it.packageNumber
                var isInstalling = false

                // packageInstaller sessions exist only from API 21, so on older devices
                // isInstalling stays false and the service keeps polling without ever redirecting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val packageInstaller = packageManager.packageInstaller

                    packageInstaller.allSessions.forEach { session ->
                        if (session.appPackageName != null && session.appPackageName == packageName) {
                            isInstalling = true
                            // return@forEach only leaves this lambda call, so the remaining
                            // sessions are still visited, but the flag stays true.
                            return@forEach
                        }
                    }
                }

                if (isInstalling) {
                    val eventData = game?.toBundle()
                    logEvent(this, "PLAY_STORE_INSTALL", eventData)

                    // startActivities places the last intent on top, so InstallActivity is shown
                    // with GameDetails and then MainActivity behind it; NEW_TASK on the first
                    // intent lets a service start them.
                    startActivities(arrayOf<Intent>(
                        Intent(this, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra("show_mixlist_first", true)
                        },
                        Intent(this, GameDetails::class.java).apply {
                            putExtra("GamesFragment.EXTRA_MESSAGE", game)
                        },
                        Intent(this, InstallActivity::class.java).apply {
                            putExtra("game", game)
                        }
                    ))

                    stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // as? leaves game null when the extra is missing or not a Game, and a sticky restart with
        // a null intent also resets it to null.
        game = intent?.getSerializableExtra("game") as? Game
        return START_STICKY
    }
}
