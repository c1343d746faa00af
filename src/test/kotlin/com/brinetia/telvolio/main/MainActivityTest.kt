package com.brinetia.telvolio.main

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import app.gxp.history.adapter.HistoryAdapter
import app.rewards.ledger.LedgerAdapter
import com.brinetia.telvolio.mixlist.topbar.RewardLedgerActivity
import app.gxp.history.adapter.GxpHistoryEntry
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedRecycler
import com.brinetia.telvolio.gamedetails.gxphistory.GxpHistoryActivity
import androidx.recyclerview.widget.RecyclerView
import app.agegender.LoadingFragment
import app.agegender.MixlistFragment
import app.agegender.TosFragment
import app.base2.PromoDialogManager
import app.installs.TimePlayStore
import app.levelup.GameLevelUpBundle
import app.prefs.PrefsStore
import com.brinetia.telvolio.levelups.GameLevelUpActivity
import com.google.gson.Gson
import app.session.PlaySession
import app.session.SyroRenTracker
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.telvolio.R
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.services.MessengerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)
    private var sessionEnd: String? = null

    /** The example host: a plain activity launches the SDK, and the player goes through the terms to the list. */
    private fun openGameList(huid: String): MainActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var launched = false
        TelvoLio.launchCallback(host, { launched = true }, huid, 120, true, object : TelvoLio.SessionEndCallback {
            override fun onSessionEnd(userId: String, currencyEarned: Int) { sessionEnd = "$userId:$currencyEarned" }
        })
        TestServer.awaitMain { launched.takeIf { it } }
        val launch = shadowOf(host).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val signup: Intent = TestServer.awaitMain { shadowOf(splash).nextStartedActivity }
        assertTrue(signup.getBooleanExtra("show_signup", false))
        assertTrue(splash.isFinishing)
        assertTrue(server.players.values.any { it.huid == huid })

        // the system hands the bound service's binder over; here the test plays that part
        val bind = Intent(context, MessengerService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(context, MessengerService::class.java),
            Robolectric.setupService(MessengerService::class.java).onBind(bind))
        val main = Robolectric.buildActivity(MainActivity::class.java, signup).setup().get()
        val terms = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is TosFragment } }
        terms.requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form).setAllChecked(true)
        terms.requireView().findViewById<android.view.View>(R.id.telvolioEarnTosAccept).performClick()
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is LoadingFragment } }
        assertTrue(server.players.values.first { it.huid == huid }.tos)
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is MixlistFragment } }
        // the server's games reach the list's rows
        TestServer.awaitMain { main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler).adapter?.itemCount?.takeIf { it > 1 } }
        return main
    }

    @Test
    fun aHostLaunchSignsInThroughTheTermsToTheGameList() {
        val main = openGameList("new-player")
        // back asks to leave; leaving ends the session and the host hears of it
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(R.id.telvolio_options_dialog_positive).performClick()
        assertEquals("new-player:0", TestServer.awaitMain { sessionEnd })
        assertTrue(main.isFinishing)
    }

    @Test
    fun aStoredLevelUpOpensItsScreenOnce() {
        val main = openGameList("levelling-player")
        // what the time tracking stores when a game's level goes up
        PrefsStore.putString(context, "levelUpBundle", Gson().toJson(GameLevelUpBundle(3, 10, "Puzzle Quest - Match", null, null)))
        PromoDialogManager.showPendingDialogs(main)
        val levelUp = TestServer.awaitMain { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == GameLevelUpActivity::class.java.name } }
        val screen = Robolectric.buildActivity(GameLevelUpActivity::class.java, levelUp).setup().get()
        assertTrue(!screen.isFinishing)
        PromoDialogManager.showPendingDialogs(main)
        assertEquals(null, generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == GameLevelUpActivity::class.java.name })
    }

    @Test
    fun playTimeIsReportedOnReturnAndShowsInGxpHistoryAndTheLedger() {
        // the game is installed on the device, so the list has it under keep playing
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.puzzle"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.puzzle" }
        })
        val main = openGameList("returning-player")
        val game = GameManager.findGame("com.example.puzzle")!!
        assertTrue(game.isInstall)
        // play time that the tracking service kept while the player was in the game
        val now = SystemClock.elapsedRealtime()
        TimePlayStore.gameConfig = SyroRenTracker(game.pid).apply {
            addSession(PlaySession(game.pid).apply { startTime = now - 120_000; endTime = now })
        }
        GameDetails.start(main, game)
        val details = Robolectric.buildActivity(GameDetails::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val played = TestServer.awaitMain { server.players.values.first { it.huid == "returning-player" }.playTime[game.pid]?.values?.sum() }
        assertEquals(120_000L, played)
        assertEquals(null, TimePlayStore.gameConfig)
        assertTrue(!details.isFinishing)

        // the game's level row opens its GXP history: a header and today's entry
        details.startActivity(Intent(details, GxpHistoryActivity::class.java).putExtra("game_extra", game))
        val history = Robolectric.buildActivity(GxpHistoryActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val rows = TestServer.awaitMain {
            history.findViewById<PaginatedRecycler>(R.id.gxp_history_activity_content_view).adapter?.let { adapter ->
                (adapter as HistoryAdapter).items.takeIf { items -> items.any { it is GxpHistoryEntry } } }
        }
        assertEquals(2, rows.size)

        // the reward ledger lists the daily reward that the first minute of play earned
        history.startActivity(Intent(history, RewardLedgerActivity::class.java))
        val ledger = Robolectric.buildActivity(RewardLedgerActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val entries = TestServer.awaitMain {
            ledger.findViewById<PaginatedRecycler>(R.id.telvolio_fragment_recycler).adapter?.let { adapter ->
                (adapter as LedgerAdapter).items.filter { it.isEnabled().not() && it.amount > 0 }.takeIf { it.isNotEmpty() } }
        }
        assertEquals(listOf(5), entries.map { it.amount })
    }
}
