/*
 * Drives the mixlist screen under Robolectric against the in-process test server. Each test
 * registers a player on the server, opens MainActivity with the list shown first, waits on the
 * main looper for content, then checks what the list and its rows do. openList is the shared entry
 * point; it keeps the activity controller in screen so a test can pause and resume it later. The
 * server object from connect is read back to see what the SDK reported, such as impressions and
 * installed apps.
 */
package app.agegender

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import android.widget.TextView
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

    /**
     * Set by openList; tests that pause and resume the screen read it only after calling openList.
     */
    private lateinit var screen: ActivityController<MainActivity>

    /** The list screen as the SDK reopens it, for a player signed in earlier. */
    private fun openList(uid: String, detected: String = ""): Pair<MainActivity, RecyclerView> {
        // The player is registered before the activity is built, because setup loads the list.
        // detected carries the detection outcome the server reports; the tests pass "vpn" or
        // "root" to get those screens.
        TestServer.knownPlayer(context, uid, "$uid-host").detected = detected
        TestServer.bindSessionEndService(context)
        screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra("show_mixlist_first", true)).setup()
        val main = screen.get()
        val list = main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler)
        // With a detection set, the list is not awaited. Otherwise this waits until the adapter
        // reports more than one item, so callers always get a loaded list.
        if (detected.isEmpty()) TestServer.awaitMain { list.adapter?.itemCount?.takeIf { it > 1 } }
        return Pair(main, list)
    }

    @Test
    fun theListHoldsThePinnedGameKeepPlayingTheServersListsAndTheFooter() {
        TestServer.installApp(context, "com.example.puzzle")
        val (main, list) = openList("browsing-uid")
        val adapter = list.adapter!!
        // Row types are mapped back through MixlistItemType.values(), so this holds only while
        // getItemViewType returns the enum's ordinal.
        assertEquals(listOf(MixlistItemType.PINNED_GAME, MixlistItemType.KEEP_PLAYING_LIST, MixlistItemType.NORMAL_GAME_LIST, MixlistItemType.FOOTER),
            (0 until adapter.itemCount).map { MixlistItemType.values()[adapter.getItemViewType(it)] })

        // the cards shown are counted, and sent when the app goes to the background
        AppLifecycleTracker.lifecycleListener.onBackground()
        // Impressions reach the server only after onBackground, so the test waits for a non-empty
        // set instead of reading it at once.
        val seen = TestServer.awaitMain { server.players.getValue("browsing-uid").impressions.takeIf { it.isNotEmpty() } }
        // keyed by offer and network: the pinned Road Racer card
        assertTrue("o2_n1" in seen)

        // the footer's terms link opens the terms in the SDK's web screen
        list.scrollToPosition(adapter.itemCount - 1)
        // The footer's views exist only after the scroll has bound that row, hence the wait.
        val terms = TestServer.awaitMain { main.findViewById<View>(R.id.telvolioMixlistFooterTermsClickable) }
        terms.performClick()
        // nextStartedActivity removes the intent the shadow recorded, so each started intent can
        // be read only once.
        val web = shadowOf(main).nextStartedActivity
        assertEquals(TelvoLioWebActivity::class.java.name, web.component!!.className)
        assertEquals(context.getString(R.string.telvolio_terms_url), web.getStringExtra("url"))

        // back in the list, the privacy link opens the privacy page, which shows the player's user id to send
        screen.pause().resume()
        main.findViewById<View>(R.id.telvolioMixlistFooterPrivacyClickable).performClick()
        // Unlike the terms intent, the privacy intent is really launched, so the web screen's own
        // layout can be checked.
        val privacy = Robolectric.buildActivity(TelvoLioWebActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val uidBox = privacy.findViewById<View>(R.id.telvolio_activity_web_uid_copy)
        assertEquals(View.VISIBLE, uidBox.visibility)
        assertEquals("browsing-uid", uidBox.findViewById<TextView>(R.id.telvolio_copy_text_code).text.toString())
    }

    @Test
    fun backInTheListTheInstalledAppsAreReportedAgain() {
        TestServer.installApp(context, "com.example.puzzle")
        openList("reporting-uid")
        val reported = server.players.getValue("reporting-uid").installedApps
        // reported is the server's live record, so later reports show up in it. Removing the
        // package afterwards means the second wait passes only if the resume reports the apps
        // again.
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
        // Position 1 is the keep-playing row, going by the row order asserted in the first test;
        // its inner recycler holds the installed games.
        val row = (list.findViewHolderForAdapterPosition(1) as KeepPlayingHolder).recycler
        // Only one game shows at first even though two are installed, which leaves a next game for
        // the drag to load.
        assertEquals(1, row.adapter!!.itemCount)
        val inserted = mutableListOf<Pair<Int, Int>>()
        // Records each insertion, so a full data-set change instead of a range insert would leave
        // the list empty and fail the check below.
        row.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // the player drags the row at its end
        row.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5f, 10f, 0))
        TestServer.awaitMain { row.adapter!!.itemCount.takeIf { it == 2 } }
        // The game that was loaded is marked as installed in GameManager.
        assertTrue(GameManager.findGame("com.example.farm")!!.isInstall)
        // the page's one game is reported inserted after the first
        assertEquals(listOf(1 to 1), inserted)
    }

    @Test
    fun aListThatCannotLoadStopsItsLoader() {
        // hosted by a screen other than the SDK's own
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The fragment is placed in a plain AppCompatActivity rather than MainActivity; commitNow
        // attaches it synchronously.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MixlistFragment()).commitNow()
        // Advances the main looper's clock by five seconds so that delayed loading work runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, host.findViewById<View>(R.id.telvolioMixlistLoader).visibility)
    }

    @Test
    fun aVpnGetsItsScreenInsteadOfTheListAndARootedDeviceItsPageWhereTheUidIsCopied() {
        // Each openList builds a new MainActivity and replaces screen. Because a detection skips
        // the list wait, these waits look for the detection fragments instead.
        val (vpnScreen, _) = openList("vpn-uid", "vpn")
        TestServer.awaitMain { vpnScreen.supportFragmentManager.fragments.firstOrNull { it is VpnDetectedFragment } }
        val (main, _) = openList("rooted-uid", "root")
        // The copy icon is polled until it has a click listener, since the fragment wires it up
        // only after its view exists.
        val copy = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is RootDetectedFragment }
            ?.view?.findViewById<View>(R.id.telvolio_copy_text_icon)?.takeIf { it.hasOnClickListeners() } }
        copy.performClick()
        // The clipboard holds the uid, not the user name passed to knownPlayer.
        assertEquals("rooted-uid", context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }
}
