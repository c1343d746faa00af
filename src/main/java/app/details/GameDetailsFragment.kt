/*
 * Shows the detail page for one game, taken from the fragment arguments in onViewCreated and then
 * swapped for a newer copy from GameManager when one exists. loadGame builds the page in a fixed
 * order: it colors the button bar, sets up the background image and fading video, fills a vertical
 * recycler with a level item and a details item, and then ties recycler scrolling to a parallax
 * shift of the image. Playback is driven by three shared flags, stopped, resumePlayback and
 * suppressAutoplay. VideoLoadedAction, playVideo, stopVideo and the lifecycle callbacks read and
 * set these flags, and the video only autoplays while the host pager shows page 0.
 */
package app.details

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.installs.InstalledAppsScanner
import app.util.createDrawable
import app.util.logEvent
import app.image2.ImageLoader
import app.video.CompletionListener
import app.video.FadingVideoView
import app.video.PreparedListener
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager

/**
 * This is a fragment which shows an in depth view of any games
 */
internal class GameDetailsFragment : Fragment() {
//region Class Properties
    /**
     * The button which displays the install options for the current game.
     */
    private var installButton: GameDetailsButton? = null

    /**
     * This member represents the game which was passed into this fragment as an argument upon
     * creation. It is the source of truth for what information is displayed on the page, but may
     * not be the most recent version of the object related to that game - be sure to check
     * GameManager before executing anything related to that potentially more recent game object
     */
    private var game: Game? = null
    /**
     * Created in setupVideo, and only when a context is available; every later use is null-safe.
     */
    internal var videoPlayer: FadingVideoView? = null
    /**
     * Set to true by stopVideo and onPause; onResume clears it only when it shows the loader on
     * pager page 0.
     */
    internal var resumePlayback: Boolean = false
    /**
     * Blocks playVideo both before and after its delay; stopVideo sets it to true and nothing in
     * this class sets it back.
     */
    internal var stopped: Boolean = false
    /**
     * Set in setupVideo for install-type games that have a playable video; it disables autoplay in
     * VideoLoadedAction and onResume.
     */
    internal var suppressAutoplay: Boolean = false
    private var recyclerView: PaginatedRecycler? = null
    /**
     * Stays null unless setupRecycler had both a context and a game, so the item insertions are
     * skipped in that case.
     */
    internal var adapter: GameDetailsAdapter? = null
//endregion
//region Class Methods

    //region Listener Classes
    internal class FullWidthDetailsItem : GameDetailsItem() {
        /**
         * The only enabled item type here; setupDetails uses it as the temporary loader entry.
         */
        override fun isEnabled(): Boolean = true
    }

    private object SuppressErrorListener : MediaPlayer.OnErrorListener {
        /**
         * Returning true marks the error as handled, so MediaPlayer does not go on to call the
         * completion listener.
         */
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            return true
        }
    }

    private class ParallaxScrollListener(private val params: ConstraintLayout.LayoutParams,
                                         private val view: ImageView) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The image moves a third as fast as the list, for example a scroll offset of 300 px
            // gives a bottom margin of 100 px. The params object is shared with the image, and
            // reassigning it on the next line triggers a new layout.
            params.bottomMargin = recyclerView.computeVerticalScrollOffset() / 3
            view.layoutParams = params
        }
    }

    private class VideoLoadedAction(private val video: FadingVideoView,
                                    private val fragment: GameDetailsFragment) : () -> Unit {

        /**
         * Autoplay needs a non-install game, no suppression and pager page 0. If the host is not
         * GameDetails or has no pager, currentPage is -1 and only the playBeforeLoad fallback can
         * start playback.
         */
        override fun invoke() {
            if (fragment.game != null && !fragment.game!!.isInstall && !fragment.suppressAutoplay) {
                val parent = fragment.activity
                val detailsActivity = parent as? GameDetails
                val currentPage = detailsActivity?.viewPager?.currentItem ?: -1
                // Only autoplay while the first page of the pager is shown
                if (currentPage == 0) {
                    fragment.playVideo(true, false)
                    return
                }
            }

            //Play right away if the video view is set to play before it has loaded
            if (video.playBeforeLoad) {
                fragment.playVideo(true, false)
            }
        }
    }
    //endregion

    /**
     * Marks this fragment as stopped so that no further playback starts, and pauses the video
     */
    fun stopVideo() {
        // Setting resumePlayback as well means onResume still sees a pending resume, but the
        // stopped flag keeps playVideo from starting anything.
        stopped = true
        resumePlayback = true
        videoPlayer?.fadeIn(false, suppressAutoplay)
    }

    //region Setup Methods
    private fun setupParallax(view: View) {
        val imageView = view.findViewById<ImageView>(R.id.game_details_fragment_background_image)
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        // The listener mutates the image's own layout params, so the image must already sit in a
        // ConstraintLayout or the cast above throws.
        recyclerView?.addOnScrollListener(ParallaxScrollListener(params, imageView))
        val onLayoutChangeListener = object: View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int,
                                        top: Int, right: Int,
                                        bottom: Int, oldLeft: Int,
                                        oldTop: Int, oldRight: Int,
                                        oldBottom: Int) {
                this@GameDetailsFragment.recyclerView?.removeOnLayoutChangeListener(this)
            }
        }
        recyclerView?.addOnLayoutChangeListener(onLayoutChangeListener)
    }

    private fun setupDetails(view: View) {
        // The loader entry is added and removed within this same call, around the binding work
        // below.
        val loading = FullWidthDetailsItem()
        adapter?.addLoader(loading)
        val gameDetailsItem = GameDetailsItem()
        // This item is added after the LEVEL item from setupRecycler, so it lands at position 1.
        gameDetailsItem.displayType = GameDetailsItem.ItemType.DETAILS
        adapter?.let {
            it.items.add(gameDetailsItem)
            it.notifyItemInserted(it.items.size - 1)
        }

        val webView = view.findViewById<WebView>(R.id.game_details_fragment_web)

        installButton = view.findViewById(R.id.game_details_fragment_install_button)
        val currentGame = game
        if (currentGame != null) {
            // A missing list identifier becomes an empty string and a missing sheet flag becomes
            // false.
            val gameListIdentifier = arguments?.getString("GAME_LIST_ARG")
                    ?: ""
            val showPermissionSheet = arguments?.getBoolean("show_permissions_sheet")
                    ?: false

            // The bind call always passes false and a null argument here; the sheet flag only
            // decides whether the host activity also loads the game into the web view.
            installButton?.bind(currentGame, gameListIdentifier, webView, null, usePermissionsSheet = false)

            if (showPermissionSheet) {
                val parent = activity
                val detailsActivity = parent as? GameDetails
                detailsActivity?.loadGameInWebView(currentGame, gameListIdentifier, webView)
            }

            context?.let {
                // The impression event is logged only for games that the scanner does not report
                // as installed.
                if (!InstalledAppsScanner.hasInstalledGame(it, currentGame)) {
                    logEvent(it, "GAME_DETAILS_IMPRESSION", currentGame.toBundle())
                }
            }
        }

        adapter?.removeLoader()
    }

    private fun setupRecycler(view: View) {
        recyclerView = view.findViewById(R.id.game_details_fragment_content_view)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // With no item animator, the notifyItemInserted calls below apply without animation.
        recyclerView?.itemAnimator = null
        context?.let {
            // Without a game the adapter is never created, but setupDetails still runs and binds
            // the install button.
            game?.let { game ->
                adapter = GameDetailsAdapter(it, listOf(), this, game)
                recyclerView?.adapter = adapter
            }
            //Add the level item at the top of the list
            val displayItem = GameDetailsItem()
            // Added first so the level item is at position 0, above the details item.
            displayItem.displayType = GameDetailsItem.ItemType.LEVEL
            adapter?.let { detailsAdapter ->
                detailsAdapter.items.add(displayItem)
                detailsAdapter.notifyItemInserted(detailsAdapter.items.size - 1)
            }
            setupDetails(view)
        }
    }

    private fun setupVideo(view: View, game: Game) {
        val imageView = view.findViewById<ImageView>(R.id.game_details_fragment_background_image)
        val playSymbol = view.findViewById<ImageView>(R.id.game_details_fragment_keep_playing_play_symbol)
        val videoLayout = view.findViewById<RelativeLayout>(R.id.game_details_fragment_video_holder)
        val params = playSymbol.layoutParams as ViewGroup.MarginLayoutParams
        // Converts 35 dp to pixels; at density 2.0 this gives 70 px, and missing display metrics
        // give 0.
        params.bottomMargin = (35 * (playSymbol.context?.resources?.displayMetrics?.density ?: 0f)).toInt()
        playSymbol.layoutParams = params

        val hiRes = game.detailsHigh
        val images = game.imgList

        // The high-resolution image is preferred, then a blurred image from the list; if both are
        // empty the image view is left as it is.
        if (hiRes != "") {
            ImageLoader.loadUrl(imageView, hiRes)
        } else if (!images.isEmpty()) {
            ImageLoader.loadBlurredUrls(imageView, images, 3f, 0)
        }

        context?.let {
            videoPlayer = FadingVideoView(it, game.videoURL, 1000, 0, 202)
        }

        videoPlayer?.fadingViews?.clear()
        // The background image is the one view that the player fades when playback starts or
        // stops.
        videoPlayer?.fadingViews?.add(imageView)
        videoPlayer?.onLoadedListener = VideoLoadedAction(videoPlayer!!, this)
        videoPlayer?.setOnErrorListener(SuppressErrorListener)
        videoPlayer?.playButton = playSymbol

        playSymbol.setImageDrawable(context?.createDrawable(R.drawable.telvolio_button_play_circle))

        // Reads this.game, which may already be the refreshed copy, whereas the game parameter is
        // the copy captured before the refresh.
        if (this.game?.isInstall == true && videoPlayer?.hasPlayableSource() == true) {
            playSymbol.visibility = View.VISIBLE
            suppressAutoplay = true
        }

        videoLayout.let { container ->
            videoPlayer?.let { videoView ->
                container.removeAllViews()
                container.addView(videoView)

                videoView.let {
                    if (videoView.vurl != "") {
                        if (it.hasPlayableSource()) {
                            val width = videoView.context?.resources?.displayMetrics?.widthPixels
                                    ?: 0
                            // For example, widthPixels 1080, density 3 and viewWidth 20 give
                            // videoWidth 1020; viewHeight 200 gives videoHeight 600.
                            val videoWidth = width - (videoView.viewWidth * (videoView.context?.resources?.displayMetrics?.density
                                    ?: 0f)).toInt()
                            val videoHeight = (videoView.viewHeight * (videoView.context?.resources?.displayMetrics?.density
                                    ?: 0f)).toInt()
                            val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
                            val viewRatio = 16f / 9f

                            // Crop the video to a 16:9 frame, centering the overflow
                            if (viewRatio > videoRatio) {
                                val scalingFactor = videoHeight * (16f / 9f)
                                it.layoutParams.width = scalingFactor.toInt()
                                it.layoutParams.height = videoHeight
                                (it.layoutParams as? RelativeLayout.LayoutParams)?.leftMargin = -((scalingFactor - videoWidth) / 2).toInt()
                            } else if (viewRatio < videoRatio) {
                                val scalingFactor = videoWidth / (16f / 9f)
                                it.layoutParams.height = scalingFactor.toInt()
                                it.layoutParams.width = videoWidth
                                (it.layoutParams as? RelativeLayout.LayoutParams)?.topMargin = -((scalingFactor - videoHeight) / 2).toInt()
                            }

                            // Both listeners are attached before setVideoURI starts preparation,
                            // so its callbacks reach them.
                            it.setOnPreparedListener(PreparedListener(it))
                            it.setOnCompletionListener(CompletionListener(it))
                            if (it.hasPlayableSource()) {
                                it.setVideoURI(Uri.parse(it.vurl))
                            }
                        }
                    }
                }
            }
        }
    }
//endregion

    /**
     * Starts the video, either right away or after a short delay while the loader is shown
     * @param considerVolume whether or not to take into account mute settings at the beginning of
     * play
     * @param instantly whether to start without the delay
     */
    fun playVideo(considerVolume: Boolean, instantly: Boolean) {
        // Nothing starts once stopVideo has run or when there is no playable source. With
        // instantly set, fadeOut is called directly; otherwise the loader shows for 100 ms first.
        if (!stopped && videoPlayer?.hasPlayableSource() == true) {
            if (instantly) {
                videoPlayer?.fadeOut(considerVolume)
            } else {
                val preparationTime = 100L
                // A Handler created this way posts to the calling thread's looper.
                val currentHandler = Handler()
                videoPlayer?.showLoader()
                currentHandler.postDelayed({
                    // Checked again because stopVideo may run during the 100 ms delay.
                    if (!this@GameDetailsFragment.stopped) {
                        this@GameDetailsFragment.videoPlayer?.fadeOut(considerVolume)
                    }
                }, preparationTime)
            }
        }
    }
    //endregion

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // If inflation fails, the host activity is finished and null is returned, so onViewCreated
        // is not called and loadGame never runs.
        return try {
            inflater.inflate(R.layout.telvolio_game_details_fragment, container, false)
        } catch (e: InflateException) {
            (context as? Activity)?.finish()
            null
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument or one of another type leaves game null, and loadGame then returns
        // without building anything.
        game = arguments?.getSerializable("GamesFragment.EXTRA_MESSAGE") as? Game
        loadGame()
    }

    override fun onResume() {
        super.onResume()
        installButton?.resetState(true)

        // Resuming here only shows the loader and clears resumePlayback; it does not call
        // playVideo.
        videoPlayer?.let { videoPlayer ->
            val shouldPlay = resumePlayback && !suppressAutoplay && !stopped
            if (shouldPlay && videoPlayer.hasPlayableSource()) {
                (activity as? GameDetails)?.let { details ->
                    val currentPage = details.viewPager?.currentItem ?: -1
                    // Only resume while the first page of the pager is shown
                    if (currentPage == 0) {
                        resumePlayback = false
                        videoPlayer.showLoader()
                    }
                }
            }
        }
        
        // The game is looked up by packageNumber and the old object is kept if none is found.
        // Views already bound are not rebuilt with the new copy.
        val updatedGame = game?.let { GameManager.instance.findGame(it.packageNumber) }
        game = updatedGame ?: game
    }

    override fun onPause() {
        super.onPause()
        // Unlocks the install button so it accepts clicks again after the pause.
        installButton?.clickLocked = false

        // Pauses out the video play
        resumePlayback = true
        videoPlayer?.fadeIn(true, false, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping playback and cancelling the history countdown prevents both from running on
        // after the fragment is destroyed.
        videoPlayer?.stopPlayback()
        adapter?.let {
            it.historyView?.countdownTimer?.cancel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This method assumes that the current game object has been set and does the heavy lifting for
     * rendering the information to the page
     */
    private fun loadGame() {
        // Returns early when there is no view or no game, leaving the page empty.
        val view = view ?: return
        val currentGame = game ?: return

        val backButton = view.findViewById<View>(R.id.game_details_fragment_back_button)
        // The back button delegates to the host activity's own back handling.
        backButton.setOnClickListener { (context as? Activity)?.onBackPressed() }

        val updatedGame = GameManager.instance.findGame(currentGame.packageNumber)
        this.game = updatedGame ?: game

        // The order matters because setupParallax attaches to the recycler that setupRecycler
        // assigns; called earlier, the null-safe calls would skip adding the scroll listener.
        applyColors(view)
        // Receives the game captured before the refresh above, not this.game.
        setupVideo(view, currentGame)
        setupRecycler(view)
        setupParallax(view)
    }

    private fun applyColors(view: View) {
        val divider = view.findViewById<View>(R.id.game_details_fragment_button_divider)
        // Both colors come from the shared TelvoLio.colors palette rather than from the layout.
        divider.setBackgroundColor(TelvoLio.colors.divider)

        val mainView = view.findViewById<View>(R.id.game_details_fragment_button_background)
        mainView.setBackgroundColor(TelvoLio.colors.background)
    }
}
