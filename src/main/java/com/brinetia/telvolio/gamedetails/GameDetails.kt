/*
 * Shows one game's details in a pager. The game comes from a serialized intent extra, or failing
 * that from a lookup by the "pid" extra; if neither gives a game, the main activity is opened
 * instead. Once a game is found, the layout is inflated off the main thread, and onInflateFinished
 * keeps the root view and runs DetailsLoader. Its onPostExecute builds the pager on that view and
 * makes it the content view. The Launcher companion packs the matching intent extras, adding
 * optional ones only when they differ from their defaults.
 */
package com.brinetia.telvolio.gamedetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import app.base.BaseDialog
import app.base2.PromoDialogManager
import app.gamelist.PendingResumeActivity
import app.telvolio.launch.TelvoLioLauncher
import app.permissions.PermissionsBottomSheet
import app.viewpager.listener.PageChangeListener
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.gameviews.GameDetailsViewPager
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager

class GameDetails : PendingResumeActivity(),
    AsyncLayoutInflater.OnInflateFinishedListener {

    private var game: Game? = null
    private var fromTtFail: Boolean = false
    internal var viewPager: GameDetailsViewPager? = null
    private var rootView: View? = null
    var helper: BaseDialog? = null
    /**
     * Stays "" when the intent has no "pid" extra; onResume uses the empty value to decide whether
     * to finish.
     */
    private var pid = ""
    private var fromUnlockNotif: String? = ""
    private var onResumeAction: (() -> Unit)? = null

    /**
     * A null lookup result is ignored, so the current game and its bound views stay as they are.
     */
    private fun updateGame(newGame: Game?) {
        if (newGame != null) {
            this.game = newGame
            // Each safe call skips the rebind quietly while the pager or its fragment pieces are
            // not built yet.
            viewPager?.gameDetailsFragment?.adapter?.historyView?.bindGame(newGame)
            PromoDialogManager.showPendingDialogs(this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the fade-out replaces the default exit animation.
        overridePendingTransition(R.anim.telvolio_nothing, R.anim.telvolio_fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isLaunching) return

        // Shows the layout right away; the copy inflated off the main thread later replaces it at
        // setContentView in onPostExecute.
        setContentView(R.layout.telvolio_activity_game_details)

        //get the game passed in
        game = intent.getSerializableExtra("GamesFragment.EXTRA_MESSAGE") as? Game
        fromUnlockNotif = intent.getStringExtra("from_unlock_notif")
        fromTtFail = intent.getBooleanExtra("from_tt_fail", false)
        pid = intent.getStringExtra("pid") ?: ""

        // The serialized extra wins, and the pid lookup runs only when it is missing or is not a
        // Game.
        if(game == null)
            game = GameManager.instance.findGame(pid)

        if(game == null){
            //Game not present
            TelvoLioLauncher.launchMainActivity(this)
            return
        }

        val startPage = intent.getIntExtra("start_page", 0)

        // inflate on background thread and then set content view
        AsyncLayoutInflater(this).inflate(R.layout.telvolio_activity_game_details, null, this)
    }

    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        rootView = view
        DetailsLoader().execute(this)
    }

    override fun onPause() {
        super.onPause()
        onResumeAction = null
    }

    override fun onResume() {
        onResumeAction = {
            //Refresh whenever resume
            updateGame(GameManager.instance.findGame(game?.packageNumber ?: ""))
        }
        super.onResume()
        if (isLaunching) return
        // Finishes only when both the game and pid are missing; a pid alone keeps the activity
        // open, and the dialog call below still runs.
        if (game == null && pid.isEmpty()) {
            finish()
        }
        PromoDialogManager.showPendingDialogs(this)
    }

    fun loadGameInWebView(game: Game, listId: String, webView: WebView){
        PermissionsBottomSheet(game, listId, webView).show(this)
        viewPager?.gameDetailsFragment?.stopVideo()
    }

    private fun setupViewPager(view: View) {
        // With no game, no pager is created, so viewPager stays null and later safe calls on it do
        // nothing.
        game?:return

        viewPager = view.findViewById(R.id.game_details_activity_view_pager)

        val gameListArgument = intent?.getStringExtra("GAME_LIST_ARG") ?: ""
        val showPermissionsSheet = intent?.getBooleanExtra("show_permissions_sheet", false) ?: false

        viewPager?.apply {
            offscreenPageLimit = 2
            val fragmentAdapter = FragmentListAdapter(supportFragmentManager)
            // arguments for the game details page
            val bundle = Bundle()
            // The keys repeat the intent extra names, so the details fragment reads the same names
            // the activity received.
            bundle.putSerializable("GamesFragment.EXTRA_MESSAGE", game)
            bundle.putSerializable("from_unlock_notif", fromUnlockNotif)
            bundle.putSerializable("GAME_LIST_ARG", gameListArgument)
            bundle.putSerializable("from_tt_fail", fromTtFail)
            bundle.putSerializable("show_permissions_sheet", showPermissionsSheet)
            gameDetailsFragment.arguments = bundle
            fragmentAdapter.fragments.add(gameDetailsFragment)
            // Clears old listeners first so that building the pager again does not stack several
            // PageChangeListeners.
            clearOnPageChangeListeners()
            addOnPageChangeListener(PageChangeListener())
            // Set last, after the fragment list is filled and the listener is in place.
            adapter = fragmentAdapter
        }
    }

    companion object Launcher {
        fun start(
            context: Context,
            game: Game?,
            startPage: Int = 0,
            listId: String = "",
            flags: Int = 0,
            showPermissionsSheet: Boolean = false
        ) {
            val intent = Intent(context, GameDetails::class.java)
                .putExtra("GamesFragment.EXTRA_MESSAGE", game)

            // Optional extras are added only when they are not defaults, for example startPage 0
            // adds nothing, and onCreate then reads its own default of 0.
            startPage.takeIf { it > 0 }?.let {
                intent.putExtra("start_page", it)
            }

            listId.takeIf { it.isNotEmpty() }?.let {
                intent.putExtra("GAME_LIST_ARG", it)
            }

            // Flags of 0 or less leave the intent's flags untouched.
            flags.takeIf { it > 0 }?.let {
                intent.flags = it
            }

            if (showPermissionsSheet) {
                intent.putExtra("show_permissions_sheet", true)
            }

            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(R.anim.telvolio_fade_in, R.anim.telvolio_nothing)
        }

        //This uses an AsyncTask to wrap the processing of the viewPager
        class DetailsLoader: AsyncTask<GameDetails, Void, GameDetails?>() {
            override fun doInBackground(vararg params: GameDetails): GameDetails? {
                params.getOrNull(0)?.apply {
                    // Returns the activity only when a root view exists, and onPostExecute then
                    // sets up its pager on the main thread and makes it the content view.
                    return if (rootView != null) this else null
                }
                // Reached when no activity was passed in.
                return null
            }

            override fun onPostExecute(result: GameDetails?) {
                super.onPostExecute(result)

                result?.apply {
                    // Nothing happens when rootView is null; otherwise the pager is set up on that
                    // view before it becomes the content view.
                    rootView?.let{
                        setupViewPager(it)
                        setContentView(it)
                    }
                }

            }
        }
    }
}
