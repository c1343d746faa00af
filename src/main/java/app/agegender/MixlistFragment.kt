package app.agegender

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.util.logEvent
import app.prefs.PrefsStore
import app.installs.playTimeResume
import app.telvolio.launch.TelvoLioLauncher
import app.syroren.streak.SyroRenManager
import app.mixlist.holders.GameMixlistStrategy
import app.mixlist.holders.MixlistHolderFactoryImpl
import app.rewards.ledger.TopBarButtons
import user.profile.UserProfileUpdater
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.mixlist.TelvoLioMixlistFooter
import com.brinetia.telvolio.mixlist.topbar.TopBar
import com.brinetia.telvolio.mixlist.topbar.TrackingOffBanner
import com.brinetia.telvolio.views.LoaderView
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothSwipeRefresh
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.mixlist.TelvoLioMixlist
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.GameListAdapter
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loyalty-Play mixlist host fragment.
 *
 * Owns the top bar, swipe-to-refresh, the mixlist load and the refresh on resume.
 */
class MixlistFragment : Fragment() {
    /**
     * Null until the first load that passes loadMixlist's user and activity checks; refreshGames
     * treats null as not stale and never does a full reload from it.
     */
    private var lastLoadTime: Date? = null

    /**
     * Called from onActivityCreated, from the swipe listener and from refreshGames once the list
     * is stale. It resolves the local user and the hosting MainActivity, stamps the load time,
     * then loads in the view's lifecycle scope and turns the result into visibility changes or
     * hands it to the activity.
     */
    private fun loadMixlist(context: Context) {
        val user = UserProfileUpdater.instance.getLocalUser(context)
        val activity = activity as? MainActivity
        // A load that stops for lack of a user or a MainActivity clears the loader and the spinner,
        // and leaves the 15-minute staleness window in refreshGames as it was.
        if (user == null || activity == null) {
            view?.findViewById<LoaderView>(R.id.telvolioMixlistLoader)?.hide()
            view?.findViewById<SmoothSwipeRefresh>(R.id.telvolio_mixlist_swipe_container)?.isRefreshing = false
            return
        }
        // Stamped before the coroutine starts, so the 15-minute window counts from the request,
        // and a load that later ends OFFLINE or NO_GAMES still resets it.
        lastLoadTime = Date()

        // Tied to the view lifecycle, so the coroutine is cancelled with the view and the
        // requireView calls after the load resumes only run while it exists.
        viewLifecycleOwner.lifecycleScope.launch {
            val mixlist = requireView().findViewById<TelvoLioMixlist>(R.id.telvolioMixlistRecycler)
            val result = mixlist.loadMixlist(user.uid, GameMixlistStrategy(), MixlistHolderFactoryImpl())

            val fetchFailText = requireView().findViewById<TelvoLioTextView>(R.id.telvolioMixlistFetchGamesFailText)
            val mixlistFooter = requireView().findViewById<TelvoLioMixlistFooter>(R.id.telvolioMixlistFooter)

            // HAS_GAMES hides both the fail text and the footer, NO_GAMES and OFFLINE show both,
            // and VPN_DETECTED and ROOT_DETECTED leave their visibility as it was and only call
            // into the activity.
            when (result) {
                TelvoLioMixlist.MixlistResult.HAS_GAMES -> {
                    fetchFailText.visibility = View.GONE
                    mixlistFooter.visibility = View.GONE
                }
                TelvoLioMixlist.MixlistResult.NO_GAMES -> {
                    fetchFailText.visibility = View.VISIBLE
                    mixlistFooter.visibility = View.VISIBLE
                }
                TelvoLioMixlist.MixlistResult.VPN_DETECTED -> activity.onVpnDetected()
                TelvoLioMixlist.MixlistResult.ROOT_DETECTED -> activity.onRootDetected()
                // Show the offline message instead of the generic failure text.
                TelvoLioMixlist.MixlistResult.OFFLINE -> {
                    // Here context is the method parameter, which shadows the fragment's own
                    // context property.
                    fetchFailText.text = context.getString(R.string.telvolio_mixlist_offline)
                    fetchFailText.visibility = View.VISIBLE
                    mixlistFooter.visibility = View.VISIBLE
                }
            }

            // The loader and the refresh spinner are cleared after every result, including the
            // VPN and root pages.
            view?.findViewById<LoaderView>(R.id.telvolioMixlistLoader)?.hide()
            view?.findViewById<SmoothSwipeRefresh>(R.id.telvolio_mixlist_swipe_container)?.isRefreshing = false
        }
    }

    private fun setupSwipeRefresh(context: Context) {
        // Each pull logs an event and runs a full loadMixlist, without the 15-minute check in
        // refreshGames; loadMixlist then clears the spinner on every path.
        requireView().findViewById<SmoothSwipeRefresh>(R.id.telvolio_mixlist_swipe_container).setOnRefreshListener {
            logEvent(context, "SWIPE_REFRESH_GAMES")
            loadMixlist(context)
        }

        requireView().findViewById<SmoothSwipeRefresh>(R.id.telvolio_mixlist_swipe_container).setColorSchemeColors(TelvoLio.colors.accent)
    }

    /**
     * Shows the tracking-off banner when the stored preference asks for it.
     */
    private fun updateTrackingBanner(context: Context) {
        val banner = requireView().findViewById<TrackingOffBanner>(R.id.telvolio_mixlist_tracking_off_banner)
        // Visibility is set on both branches at every resume, so a changed preference shows up the
        // next time onResume runs.
        if (!PrefsStore.instance.getBoolean(context, "show_time_tracking_banner")) {
            banner.visibility = View.GONE
        } else {
            banner.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.setBackgroundColor(TelvoLio.colors.background)

        requireView().findViewById<TelvoLioTextView>(R.id.telvolioMixlistFetchGamesFailText).setTextColor(
            TelvoLio.colors.primaryText
        )

        // Runs before the context check below, so the top bar is inflated even if this method
        // returns early.
        setupTopBar()

        val context = context ?: return

        // Every path through loadMixlist hides this loader again, including the early return.
        requireView().findViewById<LoaderView>(R.id.telvolioMixlistLoader).show()
        loadMixlist(context)
        setupSwipeRefresh(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.telvolio_mixlist_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Called before the context check; refreshTopBar does its own null checks on context, view
        // and local user.
        refreshTopBar()

        val context = context ?: return

        refreshGames()

        // The launcher and the profile sync run in the view's lifecycle scope and are cancelled
        // with the view, while playTimeResume runs in GlobalScope on the main thread and is not.
        viewLifecycleOwner.lifecycleScope.launch {
            TelvoLioLauncher.runTimedLaunch(
                context
            )
        }

        GlobalScope.launch(Dispatchers.Main) {
            playTimeResume(context)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            UserProfileUpdater.instance.syncAgeGender(context)
        }

        // Runs synchronously after the three launches, so it does not wait for any of them.
        updateTrackingBanner(context)
    }

    private fun refreshGames() {
        val context = context ?: return

        // The comparison is strict against 900000 ms: 16 minutes (960000 ms) since the last load
        // takes the full reload, exactly 15 minutes or a null lastLoadTime takes the pinned-game
        // branch.
        if (lastLoadTime != null && Date().time - lastLoadTime!!.time > 15 * 60 * 1000) {
            // game mix list is 15 min out of date, reload on resume
            loadMixlist(context)
        } else {
            // mixlist not out of date, simply refresh the pinned game
            GameManager.instance.setSeenAlready(false)

            // With no local user the pinned game is not refreshed, but the seen flag above is
            // still reset and the adapter below still refreshes.
            val user = UserProfileUpdater.instance.getLocalUser(context)

            if (user != null) {
                GameManager.instance.refreshPinnedGame(context, user.uid)
            }

            // The view can be null here, and an adapter that is not a GameListAdapter makes the
            // refresh a no-op.
            val mixlistRecycler = view?.findViewById<TelvoLioMixlist>(R.id.telvolioMixlistRecycler)
            if (mixlistRecycler != null) {
                (mixlistRecycler.adapter as? GameListAdapter)?.refreshPinnedAndKeepPlaying()
            }
        }
    }

    private fun refreshTopBar() {
        val context = context ?: return
        val view = view ?: return

        val user = UserProfileUpdater.instance.getLocalUser(context) ?: return

        // The stored streak is compared with what the top bar shows; button 0 is rebound only when
        // they differ or SyroRenManager reports a refresh is due.
        val streakCount = SyroRenManager.getStreakCount(context, user, false)
        val shownStreak = requireView().findViewById<TopBar>(R.id.telvolioTopBar).getCurrentSyroRenStreak()

        // Rebind the daily-play button only when the shown streak is stale.
        if (streakCount != shownStreak || SyroRenManager.needsRefresh(context)) {
            viewLifecycleOwner.lifecycleScope.launch {
                SyroRenManager.fetchActiveBadge(context)
                // Runs after fetchActiveBadge returns in the same coroutine, so the rebound button
                // sees the fetched badge.
                requireView().findViewById<TopBar>(R.id.telvolioTopBar).bindButton(0, user, view)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Reads the local user again inside the coroutine; this local shadows the outer user.
            val user = UserProfileUpdater.instance.getLocalUser(context)
            if (user != null) {
                // Fetch the user on the IO dispatcher.
                val featureUser = withContext(Dispatchers.IO) {
                    UserProfileUpdater.instance.fetchRemoteUser(context, user)
                }
                if (featureUser != null) {
                    requireView().findViewById<TopBar>(R.id.telvolioTopBar).bindButton(1, featureUser, view)
                }
            }
        }
    }

    private fun setupTopBar() {
        val inflater = LayoutInflater.from(requireActivity())
        // The layout comes from TopBarButtons and is attached into the holder (attachToRoot true),
        // so the top bar and divider looked up below exist only after this call.
        inflater.inflate(
            TopBarButtons.instance.layoutResId(),
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.telvolioTopBarHolder),
            true
        )

        requireView().findViewById<TopBar>(R.id.telvolioTopBar).setBackgroundColor(TelvoLio.colors.topBarTabBackground)
        requireView().findViewById<View>(R.id.telvolioTopBarDivider).setBackgroundColor(TelvoLio.colors.divider)

        // The view is non-null here because onCreateView has already returned it; the null check
        // only guards the let block.
        this.view?.let {
            requireView().findViewById<TopBar>(R.id.telvolioTopBar).setUpTopBar(it)
        }
    }
}
