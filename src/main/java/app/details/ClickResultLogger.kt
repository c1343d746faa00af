/*
 * Suspending callable that runs a GameFetchLambda request for the game through
 * LoyaltyRepository.client on Dispatchers.IO, then logs a click-failure event with the supplied
 * bundle.
 */
package app.details

import android.os.Bundle
import app.network.loyalty.GameFetchLambda
import app.network.loyalty.LoyaltyRepository
import app.network.route.RouteResult
import app.util.executeRequest
import app.util.logEvent
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.loyaltyplaymixlist.data.Game
import kotlinx.coroutines.Dispatchers

class ClickResultLogger(
    private val button: GameDetailsButton,
    private val game: Game,
    private val bundle: Bundle
) {
    suspend operator fun invoke() {
        val context = button.context
        // Both outcomes log a failure event, and only the name differs: CLICK_FAIL when the
        // request succeeds, CLICK_FAIL_SEND_FAIL when it fails.
        when (executeRequest(LoyaltyRepository.client, context, Dispatchers.IO, GameFetchLambda(game))) {
            is RouteResult.Failure -> logEvent(button.context, "CLICK_FAIL_SEND_FAIL", bundle)
            is RouteResult.Success -> logEvent(button.context, "CLICK_FAIL", bundle)
        }
    }
}
