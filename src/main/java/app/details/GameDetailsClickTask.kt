/*
 * Handles a tracked click on a game details button. It acts only when the button is enabled, not
 * already launching, and this app's own package is in the foreground. A converted game logs
 * reattribution or reclick success and launches. A click on the game's own market link logs CLICK
 * and runs ClickSuccessHandler. Any other click on an unconverted game is a failed click, which
 * shows an error dialog: when online it also records the failure and logs its details.
 */
package app.details

import android.content.Context
import app.util.logEvent
import app.base2.ErrorDialog
import app.installs.GameLauncher
import app.loyalty.support.ErrorCodes
import app.network.loyalty.LoyaltyRepository
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import user.profile.UserProfileUpdater

class GameDetailsClickTask(
    val client: GameDetailsButton.TrackingWebClient,
    val context: Context, val url: String?
) : Runnable {
    override fun run() {
        val button = client.button
        val game = client.game
        if (!button.launching && button.isEnabled) {
            if (GameLauncher.instance
                    .getForegroundPackage(context) == context.packageName
            ) {
                // Set before the branches, so a second run does nothing while this flag stays
                // true.
                button.launching = true
                // converted: reattribution success / reclick success
                if (game.isConverted) {
                    // If there is no local user, the Elvis fallback is used instead of a did.
                    val did = UserProfileUpdater.instance.getLocalUser(button.context)?.did ?: ""
                    val bundle = game.toListBundle(button.listId).apply {
                        putString("DID", game.did)
                    }
                    // A matching did logs reattribution; any other did logs reclick. The game
                    // launches in both cases.
                    if (game.did == did)
                        logEvent(
                            button.context, "TELVOLIO_REATTRIBUTION_SUCCESS", bundle
                        )
                    else   // reclick success condition
                        logEvent(
                            button.context, "TELVOLIO_RECLICK_SUCCESS", bundle
                        )
                    button.launchGame(game)
                } else if (game.isMarketLinkForThisGame(url)) {
                    // standard click on this game's market link
                    val bundle = game.toListBundle(button.listId).apply {
                        // "true" only when the package number equals the pinned game's. With
                        // nothing pinned, the safe call yields null and the comparison is against
                        // null.
                        putString(
                            "IS_PINNED",
                            (game.packageNumber == GameManager.getInstance()
                                .pinnedGame?.packageNumber).toString()
                        )
                    }

                    logEvent(context, "CLICK", bundle)
                    // Runs on the main thread in GlobalScope, so it is not tied to any lifecycle.
                    GlobalScope.launch(Dispatchers.Main) {
                        ClickSuccessHandler(button, game)()
                    }
                } else if (!game.isConverted) {
                    // invalid click condition
                    val time = (System.currentTimeMillis() - client.pageStartTime) / 1000

                    if (button.isEnabled) {
                        button.startLoading()
                        // Connectivity picks the dialog: the click error when online, the network
                        // error when offline.
                        if (LoyaltyRepository.instance.networkChecker.isConnected(button.context)) {
                            // Recorded only when online; the offline path records and logs
                            // nothing.
                            GameManager.getInstance().recordClickFail(
                                button.context, game.packageNumber
                            )

                            // details of the failed click
                            val bundle = game.toListBundle(button.listId).apply {
                                putString(
                                    "IS_DW",
                                    game.isDiscover.toString()
                                )
                                putString("URL", url)
                                putString("TIME", time.toString())
                            }

                            GlobalScope.launch(Dispatchers.Main) {
                                ClickResultLogger(button, game, bundle)()
                            }

                            // Pressing OK runs BackPressLambda(button).
                            ErrorDialog(
                                button.context, ErrorCodes.clickError.errorDomain,
                                button.context.getString(ErrorCodes.clickError.code),
                                ErrorCodes.clickError.subCode, false, okAction = BackPressLambda(button)
                            )
                        } else ErrorDialog(
                            button.context, ErrorCodes.networkError.errorDomain,
                            button.context.getString(ErrorCodes.networkError.code),
                            ErrorCodes.networkError.subCode
                        )
                    }
                }
            }
        }
    }
}
