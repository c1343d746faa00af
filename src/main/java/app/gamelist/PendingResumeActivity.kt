/*
 * Base activity that applies a pending TimePlayStore.gameConfig when it comes to the foreground.
 * Each check clears the config, finds the game by pid, and if both the game and the timePlay
 * holder exist, calls addGameTime on the main thread with savedAction. onResume checks once
 * inline, then runs resumeTimer right away and again after its delay; onPause cancels the timer
 * and clears savedAction.
 */
package app.gamelist

import app.installs.addGameTime
import app.installs.GameHolderRegistry
import app.installs.TimePlayStore
import app.loyalty.support.DelayedTask
import app.telvolio.launch.TelvoLioBaseActivity
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class PendingResumeActivity : TelvoLioBaseActivity() {
    /**
     * Passed to addGameTime; cleared in onPause so a later resume does not reuse it.
     */
    var savedAction: (() -> Unit)? = null

    val resumeTimer = DelayedTask {
        val gameManager = GameManager.getInstance()
        // Captured when the block runs, so a later onPause clearing savedAction does not change
        // what is passed.
        val action = savedAction

        // The config is cleared before the lookup, so it is used once even when no game matches.
        TimePlayStore.gameConfig?.let { config ->
            TimePlayStore.gameConfig = null
            val newGame = gameManager.findGame(config.pid)

            if (newGame != null) {
                GameHolderRegistry.getInstance().timePlay?.let { timePlay ->
                    GlobalScope.launch(Dispatchers.Main) {
                        addGameTime(
                            timePlay, this@PendingResumeActivity, config, newGame, action
                        )
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // removeCallbacksAndMessages(null) drops every pending post on this handler, including the
        // delayed resume run.
        resumeTimer.handler.removeCallbacksAndMessages(null)
        savedAction = null
    }

    override fun onResume() {
        super.onResume()
        val gameManager = GameManager.getInstance()
        val action = savedAction

        TimePlayStore.gameConfig?.let { config ->
            TimePlayStore.gameConfig = null
            val newGame = gameManager.findGame(config.pid)

            if (newGame != null) {
                GameHolderRegistry.getInstance().timePlay?.let { timePlay ->
                    GlobalScope.launch(Dispatchers.Main) {
                        addGameTime(
                            timePlay,
                            this@PendingResumeActivity,
                            config,
                            newGame,
                            action
                        )
                    }
                }
            }
        }

        // run the task now, then once more after the delay
        resumeTimer.handler.removeCallbacksAndMessages(null)
        // The inline check above already cleared gameConfig, so this run acts only if a config was
        // stored again. The delayed run catches a config stored after resume.
        resumeTimer.fn.invoke()
        // Posted once; nothing here reposts it.
        resumeTimer.handler.postDelayed(resumeTimer.fn, resumeTimer.delayMillis)
    }
}
