/*
 * Handles the game details screen's round action button, which routes each click to launching,
 * resuming an install, loading a tracking link, or showing an install dialog. bind must run first:
 * it stores the list id and permissions-sheet flag, installs the click listener and picks the
 * label once. The click path resolves the impression link, logs events, and then either calls
 * launchGame or loads the link through loadTrackingUrl. That path uses TrackingWebClient to
 * schedule a GameDetailsClickTask. launchGame updates the game's click and pinned state, then
 * either opens the installed game or starts the redirect service and the store intent.
 */
package com.brinetia.telvolio.gamedetails.gameinfo

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import app.util.logEvent
import app.prefs.PrefsStore
import app.installs.GameLauncher
import app.installs.InstalledAppsScanner
import app.telvolio.launch.TelvoLioLauncher
import app.details.ButtonClickListener
import app.details.GameDetailsDismissListener
import app.details.GameDetailsClickTask
import app.details.WebViewClickListener
import app.base2.InstallDialog
import app.base2.PromoDialogManager
import app.core.loyalty.network.NetworkState
import app.user.UserStore
import user.profile.UserProfileUpdater
import com.brinetia.telvolio.R
import com.brinetia.telvolio.game.InstallActivity
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.services.InstallRedirectService
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionManager
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.managers.PermissionsManager
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.launch

class GameDetailsButton(val c: Context, attrs: AttributeSet) : RoundButton(c, attrs) {
    /**
     * Both flags are reset to false on every click that passes the permissions check, before any
     * branch runs.
     */
    internal var launching = false
    internal var installing = false
    /**
     * Stored so the click listener reads the latest value, both for the logging bundle and for
     * loadGameInWebView.
     */
    internal var listId = ""
    /**
     * When true, the permission check never diverts to loadGameInWebView, and a fresh install
     * skips the dialog and loads the tracking link directly.
     */
    private var usePermissionsSheet = false
    /**
     * Invoked at the end of launchGame, and only when a local user exists.
     */
    var onFinish: () -> Unit = {}

    fun bind(game: Game, listId: String, webView: WebView, showLaunchWarning: View?, usePermissionsSheet: Boolean) {
        this.listId = listId
        this.usePermissionsSheet = usePermissionsSheet
        setOnClickListener {
            // A shown promo consumes the click: the return also skips the timed launch coroutine
            // at the end of the listener.
            if (PromoDialogManager.showIfDue(c, game.isRemovedInstall, System.currentTimeMillis())) return@setOnClickListener

            if (showLaunchWarning != null) showLaunchWarning.visibility = View.GONE
            if (PermissionsManager.shouldRequestPermissions(context) && !this.usePermissionsSheet) {
                (context as? GameDetails)?.loadGameInWebView(game, this.listId, webView)
            } else {
                val implink = ImpressionManager.resolveImpressionLink(game.impressionUrl, game.pid)
                launching = false
                installing = false

                val params = game.toListBundle(this.listId)
                params.putString("IS_DW", "${game.isDiscover}")
                logEvent(context, "GAME_DETAILS_BUTTON_CLICK", params)

                // Installed alone is not enough; the game must also be known to GameManager or be
                // a removed install, otherwise control falls through to the later branches.
                if (InstalledAppsScanner.hasInstalledGame(c, game) && (GameManager.findGame(game.pid) != null || game.isRemovedInstall)) {
                    logEvent(context, "GAME_DETAILS_LAUNCH", params)
                    launchGame(game)
                } else if (InstalledAppsScanner.hasPendingSession(c, game.pid)) {
                    logEvent(context, "GAME_DETAILS_TO_INSTALL_LOAD", params)
                    val installIntent = Intent(c, InstallActivity::class.java)
                    installIntent.putExtra("game", game)
                    c.startActivity(installIntent)
                } else if (game.isRemovedInstall) {
                    logEvent(context, "GAME_DETAILS_REMOVED_INSTALL", params)
                    // For example, a stored click 200000 ms ago is not over 300000, so launchGame
                    // runs; an empty implink also always launches.
                    val lastClick = PrefsStore.getLong(c, "last_tracking_link_click_${game.pid}")
                    // The tracking link is reloaded at most once every five minutes
                    if ((System.currentTimeMillis() - lastClick) > 300000 && implink.isNotEmpty()) {
                        loadTrackingUrl(webView, game, implink)
                    } else {
                        launchGame(game)
                    }
                } else {

                    // The Wi-Fi state is only logged and does not change which action follows.
                    if (context != null && NetworkState.monitor.isWifiConnected(context)) {
                        logEvent(context, "GAME_DETAILS_CLICK_WIFI_CONNECTED")
                    } else {
                        logEvent(context, "GAME_DETAILS_CLICK_WIFI_NOT_CONNECTED")
                    }

                    // Show the install dialog, or load the tracking link directly
                    if (!game.isRemovedInstall && !InstalledAppsScanner.hasInstalledGame(c, game) && !this.usePermissionsSheet) {
                        val webViewClickListener = WebViewClickListener(this, webView, game, implink)
                        val buttonClickListener = ButtonClickListener(this)
                        val dismissListener = GameDetailsDismissListener(this)
                        (c as? GameDetails)?.let {
                            val dialog = InstallDialog(c, webViewClickListener, buttonClickListener, dismissListener)
                            // The dialog is kept on the activity, and the fragment's video is
                            // stopped so it does not play behind it.
                            it.helper = dialog
                            dialog.show()
                            it.viewPager?.gameDetailsFragment?.stopVideo()
                        }
                    } else {
                        loadTrackingUrl(webView, game, implink)
                    }
                }
            }

            (c as? GameDetails)?.lifecycleScope?.launch {
                TelvoLioLauncher.runTimedLaunch(c)
            }
        }

        // The label is chosen once at bind time, so it changes only when bind is called again.
        this.mainString = (c.getString(if (InstalledAppsScanner.hasInstalledGame(c, game)) R.string.telvolio_play_now else R.string.telvolio_install_now))
    }

    /**
     * Schedules exactly one pending GameDetailsClickTask: 3 s after a page finishes, or 30 s after
     * a page starts if it never finishes. Each start or finish clears the handler first, so in a
     * redirect chain only the most recent schedule survives.
     */
    class TrackingWebClient(val button: GameDetailsButton, val game: Game) : WebViewClient() {
        var handler = Handler()
        var pageStartTime: Long = 0
        var finishDelayMs: Long = 3000
        var timeoutMs: Long = 30000

        /**
         * Returning false lets the WebView follow redirects itself, so every hop fires
         * onPageStarted and onPageFinished.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // Cancel any existing timeout
            handler.removeCallbacksAndMessages(null)

            // Set up timeout for the entire tracking process
            handler.postDelayed(GameDetailsClickTask(this, button.c, url), timeoutMs)

            // Record when we started loading
            if (pageStartTime == 0L) {
                pageStartTime = System.currentTimeMillis()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Cancel the overall timeout
            handler.removeCallbacksAndMessages(null)

            // Run the task after a fixed delay
            handler.postDelayed(GameDetailsClickTask(this, button.c, url), finishDelayMs)
        }
    }

    // Loads the tracking link in the web view
    @SuppressLint("SetJavaScriptEnabled")
    fun loadTrackingUrl(webView: WebView, game: Game, implink: String) {
        startLoading()
        // The timestamp is written before loading, and the removed-install branch compares it to
        // its five-minute window.
        PrefsStore.putLong(context, "last_tracking_link_click_${game.pid}", System.currentTimeMillis())
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // A new client per load gives it a fresh handler and timing values.
        webView.webViewClient = TrackingWebClient(this, game)
        webView.loadUrl(implink)
    }

    // Launches the game if it is installed, otherwise starts the install redirect
    fun launchGame(game: Game) {
        // Without a local user nothing below runs, not even onFinish.
        val user = UserProfileUpdater.getLocalUser(context)
        user?.let {
            game.clickTime = System.currentTimeMillis()
            game.isClicked = true
            GameListManager.setKeepPlayingGame(context, game.pid)
            // Clicking the pinned game refreshes the pinned choice from a copy of moreGamesList,
            // then drops the new pinned game from the more-dirty set.
            if (game.pid == GameManager.pinnedGame?.pid) {
                GameManager.updatePinnedGame(context, it.uid, ArrayList(GameManager.moreGamesList))
                GameManager.pinnedGame?.let { pinnedGame ->
                    GameManager.removeMoreDirtyGame(pinnedGame.pid)
                }
            }

            // Installation is checked again because removed-install and tracking paths can reach
            // here without it.
            if (InstalledAppsScanner.hasInstalledGame(c, game)) {
                GameManager.removeMoreDirtyGame(game.pid)
                GameManager.addKeepDirtyGame(game)
                PrefsStore.putString(context, "last_launched_game", game.pid)
                PrefsStore.putLong(context, "last_launched_time", Calendar.getInstance().timeInMillis)
                PrefsStore.putBoolean(context, "game_launched_${game.pid}", true)

                GameLauncher.stopGameTracking(context, game.pid)
                GameLauncher.launchGame(c, game)
            } else {
                // Untracked games move from keep-dirty to more-dirty, and matching entries in
                // moreGamesList get the same click time and clicked flag.
                if (!game.isTracked) {
                    GameManager.removeKeepDirtyGame(game.pid)
                    GameManager.markMoreDirty(game)
                    game.pid.let {
                        for (listedGame in GameManager.moreGamesList) {
                            if (it == listedGame.pid) {
                                listedGame.clickTime = System.currentTimeMillis()
                                listedGame.isClicked = true
                            }
                        }
                    }
                }

                // Start redirect intent
                val redirectIntent = Intent(context, InstallRedirectService::class.java)
                // The redirect service is started before the store intent, so it runs even if no
                // activity can handle that intent.
                redirectIntent.putExtra("game", game)
                context.startService(redirectIntent)

                try {
                    val gameIntent = game.marketIntent
                    c.startActivity(gameIntent)
                } catch (e: ActivityNotFoundException) {
                    // Do nothing
                }
            }
            // Called on both the installed and the store path.
            onFinish()
        }
    }

    companion object {
        const val NO_VALUE = 0
    }
}
