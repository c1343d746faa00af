package app.agegender

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.telvolio.launch.AppLifecycleTracker
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistItemType
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity
import com.brinetia.telvolio.services.MessengerService
import org.junit.Assert.assertEquals
import android.view.MotionEvent
import app.mixlist.holders2.KeepPlayingHolder
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import app.mixlist.holders.GameMixlistStrategy
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class MixlistFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    private lateinit var screen: ActivityController<MainActivity>

    /** The list screen as the SDK reopens it, for a player signed in earlier. */
    private fun openList(uid: String, detected: String = ""): Pair<MainActivity, RecyclerView> {
        TestServer.knownPlayer(context, uid, "$uid-host").detected = detected
        TestServer.bindSessionEndService(context)
        screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra("show_mixlist_first", true)).setup()
        val main = screen.get()
        val list = main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler)
        if (detected.isEmpty()) TestServer.awaitMain { list.adapter?.itemCount?.takeIf { it > 1 } }
        return Pair(main, list)
    }

    @Test
    fun theListHoldsThePinnedGameKeepPlayingTheServersListsAndTheFooter() {
        TestServer.installApp(context, "com.example.puzzle")
        val (main, list) = openList("browsing-uid")
        val adapter = list.adapter!!
        assertEquals(listOf(MixlistItemType.PINNED_GAME, MixlistItemType.KEEP_PLAYING_LIST, MixlistItemType.NORMAL_GAME_LIST, MixlistItemType.FOOTER),
            (0 until adapter.itemCount).map { MixlistItemType.values()[adapter.getItemViewType(it)] })

        // the cards shown are counted, and sent when the app goes to the background
        AppLifecycleTracker.lifecycleListener.onBackground()
        val seen = TestServer.awaitMain { server.players.getValue("browsing-uid").impressions.takeIf { it.isNotEmpty() } }
        // keyed by offer and network: the pinned Road Racer card
        assertTrue("o2_n1" in seen)

        // the footer's terms link opens the terms in the SDK's web screen
        list.scrollToPosition(adapter.itemCount - 1)
        val terms = TestServer.awaitMain { main.findViewById<View>(R.id.telvolioMixlistFooterTermsClickable) }
        terms.performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(TelvoLioWebActivity::class.java.name, web.component!!.className)
        assertEquals(context.getString(R.string.telvolio_terms_url), web.getStringExtra("url"))
    }

    @Test
    fun backInTheListTheInstalledAppsAreReportedAgain() {
        TestServer.installApp(context, "com.example.puzzle")
        openList("reporting-uid")
        val reported = server.players.getValue("reporting-uid").installedApps
        TestServer.awaitMain { reported.takeIf { it.has("com.example.puzzle") } }
        reported.remove("com.example.puzzle")
        // back from a game
        screen.pause().resume()
        TestServer.awaitMain { reported.takeIf { it.has("com.example.puzzle") } }
    }

    @Test
    fun draggingKeepPlayingLoadsTheNextInstalledGames() {
        listOf("com.example.puzzle", "com.example.farm").forEach { pkg ->
            TestServer.installApp(context, pkg)
        }
        val (_, list) = openList("installing-uid")
        val row = (list.findViewHolderForAdapterPosition(1) as KeepPlayingHolder).recycler
        assertEquals(1, row.adapter!!.itemCount)
        // the player drags the row at its end
        row.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5f, 10f, 0))
        TestServer.awaitMain { row.adapter!!.itemCount.takeIf { it == 2 } }
        assertTrue(GameManager.findGame("com.example.farm")!!.isInstall)
    }

    @Test
    fun aVpnGetsItsScreenInsteadOfTheListAndARootedDeviceItsResult() {
        val (main, _) = openList("vpn-uid", "vpn")
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is VpnDetectedFragment } }
        server.players.getValue("vpn-uid").detected = "root"
        var result: MixlistStrategy.FetchGamesResult? = null
        // on the main thread, where the SDK's requests show their errors
        GlobalScope.launch(Dispatchers.Main) { result = GameMixlistStrategy().fetchGames(context, "").second }
        assertEquals(MixlistStrategy.FetchGamesResult.ROOT_DETECTED, TestServer.awaitMain { result })
    }
}
