/*
 * Suspending callable that sends the game's info through LoyaltyRepository. On failure it unlocks
 * the button and shows an error dialog; on success it logs a click and launches the game.
 */
package app.details

import app.base2.ErrorDialog
import app.installs.GameLauncher
import app.network.loyalty.LoyaltyRepository
import app.network.route.RouteResult
import app.util.logEvent
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.loyaltyplaymixlist.data.Game

class ClickSuccessHandler(
    private val button: GameDetailsButton,
    private val game: Game
) {
    suspend operator fun invoke() {
        val context = button.context
        when (val result = LoyaltyRepository.sendGameInfo(context, game, button.listId)) {
            is RouteResult.Failure -> {
                // Results that arrive after the click lock was released are ignored.
                if (!button.clickLocked) return
                button.resetState(true)
                ErrorDialog(context, result.domain, result.message, result.code)
            }
            is RouteResult.Success -> {
                if (button.installing) return
                if (!button.clickLocked) return
                // Launch only while this app's own package is in the foreground.
                if (GameLauncher.getForegroundPackage(button.c) != button.c.packageName) return
                // Set before launching so a repeated success stops at the installing check.
                button.installing = true
                val bundle = game.toListBundle(button.listId)
                logEvent(context, "TELVOLIO_CLICK_SUCCESS", bundle)
                button.launchGame(game)
            }
        }
    }
}
