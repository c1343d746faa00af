package app.details

import android.content.Context
import app.util.logEvent
import app.base2.ErrorDialog
import app.installs.GameLauncher
import app.loyalty.support.ErrorCodes
import app.network.loyalty.LoyaltyRepository
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import user.profile.UserProfileUpdater

class GameDetailsClickTask(
    val button: GameDetailsButton.TrackingWebClient,
    val context: Context, val url: String?
) : Runnable {
    override fun run() {
        val tempButton = button.button
        val tempGame = button.game
        // Nothing happens while a launch is already marked or the button is disabled. launching is
        // only set once this app is confirmed to be in the foreground.
        if (!tempButton.launching && tempButton.isEnabled) {
            if (GameLauncher.instance
                    .getForegroundPackage(context) == context.packageName
            ) {
                tempButton.launching = true
                // converted: reattribution success / reclick success
                if (tempGame.isConverted) {
                    // REATTRIBUTION_SUCCESS is logged when the game's did equals the local user's
                    // did, and RECLICK_SUCCESS otherwise. Both paths then launch the game.
                    val did = (UserProfileUpdater.instance.getLocalUser(tempButton.context)
                            as User?)?.did ?: ""
                    val bundle = tempGame.toListBundle(tempButton.listId).apply {
                        putString("DID", "" + tempGame.did)
                    }
                    if (tempGame.did == did)
                        logEvent(
                            tempButton.context, "TELVOLIO_REATTRIBUTION_SUCCESS", bundle
                        )
                    else   // reclick success condition
                        logEvent(
                            tempButton.context, "TELVOLIO_RECLICK_SUCCESS", bundle
                        )
                    tempButton.launchGame(tempGame)
                } else if (tempGame.isMarketLinkForThisGame(url)) {
                    // standard click on this game's market link
                    val bundle = tempGame.toListBundle(tempButton.listId).apply {
                        // IS_PINNED is "true" only when this game's package number matches the
                        // pinned game's.
                        putString(
                            "IS_PINNED",
                            (tempGame.packageNumber == GameManager.getInstance()
                                .pinnedGame?.packageNumber).toString()
                        )
                    }

                    logEvent(context, "CLICK", bundle)
                    GlobalScope.launch(Dispatchers.Main) {
                        ClickSuccessHandler(tempButton, tempGame)()
                    }
                } else if (!tempGame.isConverted) {
                    // invalid click condition
                    val time = (System.currentTimeMillis() - button.pageStartTime) / 1000

                    if (tempButton.isEnabled) {
                        tempButton.startLoading()
                        // When offline, no click failure is recorded or logged, and only the
                        // network error dialog is built.
                        if (LoyaltyRepository.instance.networkChecker.isConnected(tempButton.context)) {
                            GameManager.getInstance().recordClickFail(
                                tempButton.context, tempGame.packageNumber
                            )

                            // details of the failed click
                            val bundle = tempGame.toListBundle(tempButton.listId).apply {
                                putString(
                                    "IS_DW",
                                    tempGame.isDiscover.toString()
                                )
                                putString("URL", url)
                                putString("TIME", time.toString())
                            }

                            GlobalScope.launch(Dispatchers.Main) {
                                ClickResultLogger(tempButton, tempGame, bundle)()
                            }

                            // Dismissing this dialog runs BackPressLambda on the button.
                            ErrorDialog(
                                tempButton.context, ErrorCodes.clickError.errorDomain,
                                tempButton.context.getString(ErrorCodes.clickError.code),
                                ErrorCodes.clickError.subCode, false, okAction = BackPressLambda(tempButton)
                            )
                        } else ErrorDialog(
                            tempButton.context, ErrorCodes.networkError.errorDomain,
                            tempButton.context.getString(ErrorCodes.networkError.code),
                            ErrorCodes.networkError.subCode
                        )
                    }
                }
            }
        }
    }
}
