/*
 * Handles touches on a keep-playing card by arming a one-time click listener on finger-up and
 * passing every event on to the card's own touch handling. When the click runs, it logs an event
 * and lets a promo dialog intercept it. Otherwise it either opens a permissions sheet, or launches
 * the game, resumes its install or offers an install.
 */
package app.mixlist.holders2

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import app.base2.PromoDialogManager
import app.installs.GameLauncher
import app.installs.InstalledAppsScanner
import app.prefs.OneTimeClickListener
import app.prefs.PrefsStore
import app.sheets.BaseBottomSheetDialog
import app.permissions.PermissionsBottomSheet
import app.util.logEvent
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.PermissionsManager
import java.util.Calendar

internal class GameLaunchTouchListener(
    private val holder: KeepPlayingViewHolder,
    private val game: Game
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // The listener is registered before the event is forwarded at the end, so the up event
            // that completes the press finds it already in place.
            holder.card.setOnClickListener(OneTimeClickListener(onOneTimeClick = {
                // Track the card click event
                logEvent(v.context, "KEEP_PLAYING_CARD_LAUNCH", holder.item?.toBundle())

                val intercepted = PromoDialogManager.showIfDue(
                    it.context,
                    game.isInstall,
                    System.currentTimeMillis()
                )
                if (!intercepted) {

                    val context = v.context

                    // When permissions are still needed, the sheet opens only if the context is a
                    // MainActivity; in any other context the click does nothing more.
                    if (PermissionsManager.shouldRequestPermissions(context)) {
                        (v.context as? MainActivity)?.let { activity ->
                            val bottomSheet = PermissionsBottomSheet(
                                game,
                                "",
                                WebView(activity)
                            )
                            bottomSheet.show(activity)
                        }
                    } else {
                        // Tracking stops and the lpl stamp is set to now before the installed
                        // check, so both happen even when the game goes down the install path.
                        GameLauncher.instance.stopGameTracking(it.context, game.packageNumber)
                        game.lpl = System.currentTimeMillis()
                        if (InstalledAppsScanner.hasInstalledGame(
                                holder.itemView.context,
                                game
                            )
                        ) {
                            // App is installed, launch it
                            PrefsStore.instance.putString(
                                holder.itemView.context,
                                "last_launched_game",
                                game.packageNumber
                            )
                            // Together with the package saved above, this records which game was
                            // launched last and when, read from the device calendar in
                            // milliseconds.
                            PrefsStore.instance.putLong(
                                holder.itemView.context,
                                "last_launched_time",
                                Calendar.getInstance().timeInMillis
                            )
                            // The key is per package, for example "game_launched_" followed by the
                            // package number, so each game keeps its own flag.
                            PrefsStore.instance.putBoolean(
                                holder.itemView.context,
                                "game_launched_${game.packageNumber}",
                                true
                            )
                            GameLauncher.instance.launchGame(
                                holder.itemView.context,
                                game
                            )
                        } else {
                            // A pending install session for the package sends the click to
                            // startInstall instead of opening a new install dialog.
                            if (InstalledAppsScanner.hasPendingSession(
                                    holder.itemView.context,
                                    game.packageNumber
                                )
                            ) {
                                // Continue existing install
                                holder.startInstall(game)
                            } else {
                                // Show install dialog
                                holder.showInstallDialog(game)
                            }
                        }
                    }
                }
            }))
        } else {
            // Down, move and cancel events clear the listener, so a press that does not end in
            // ACTION_UP cannot launch anything.
            holder.card.setOnClickListener(null)
        }
        holder.card.onTouchEvent(event)
        // The card's onTouchEvent is called by hand above, and true is returned so this listener
        // marks every event as consumed.
        return true
    }
}
