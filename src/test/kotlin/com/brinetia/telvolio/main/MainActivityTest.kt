/*
 * Runs the whole host journey: a plain activity launches the SDK, and a first MainActivity signs
 * the player in and hands over to a second. That second screen shows the terms, loading and then
 * the game list. openGameList walks that path and keeps the second screen's controller in
 * mainScreen, so later steps can pause and resume it. Other tests build on it: level-up screens
 * from stored bundles, play time reported from TimePlayStore, then GXP history, the reward ledger,
 * the streak completion screen and the session-end callback. sessionEnd captures that callback as
 * "userId:currencyEarned".
 */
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
import android.widget.RadioButton
import app.agegender.AgeGenderFragment2
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import telvolioserver.SdkServer
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.view.View
import android.widget.TextView
import app.syroren.streak.SyroRenManager
import com.brinetia.telvolio.syroren.SyroRenCompleteActivity
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)
    /**
     * Filled in by the SessionEndCallback given at launch, as the user id, a colon and the
     * currency earned.
     */
    private var sessionEnd: String? = null
    private lateinit var mainScreen: org.robolectric.android.controller.ActivityController<MainActivity>

    /** The example host: a plain activity launches the SDK, and the player goes through the terms to the list. */
    private fun openGameList(huid: String, afterTerms: (MainActivity) -> Unit = {}): MainActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var launched = false
        // The launch callback only signals that the launch went through; the started intent is
        // then read from the host.
        TelvoLio.launchCallback(host, { launched = true }, huid, 120, true, object : TelvoLio.SessionEndCallback {
            override fun onSessionEnd(userId: String, currencyEarned: Int) { sessionEnd = "$userId:$currencyEarned" }
        })
        TestServer.awaitMain { launched.takeIf { it } }
        val launch = shadowOf(host).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The first MainActivity signs in, finishes, and starts another MainActivity with
        // show_signup set; the player exists on the server by then.
        val splash = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val signup: Intent = TestServer.awaitMain { shadowOf(splash).nextStartedActivity }
        assertTrue(signup.getBooleanExtra("show_signup", false))
        assertTrue(splash.isFinishing)
        assertTrue(server.players.values.any { it.huid == huid })

        // Bound before the second screen is built, so the session end can reach the host callback.
        TestServer.bindSessionEndService(context)
        mainScreen = Robolectric.buildActivity(MainActivity::class.java, signup).setup()
        val main = mainScreen.get()
        val terms = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is TosFragment } }
        val form = terms.requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form)
        val accept = terms.requireView().findViewById<View>(R.id.telvolioEarnTosAccept)
        // accepting is possible only with every box checked
        form.setAllChecked(false)
        assertTrue(!accept.isClickable)
        form.setAllChecked(true)
        assertTrue(accept.isClickable)
        accept.performClick()
        // Runs right after accepting, before the loading screen is awaited, because the birthday
        // and gender page comes in between when that feature is on.
        afterTerms(main)
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is LoadingFragment } }
        assertTrue(server.players.values.first { it.huid == huid }.tos)
        // More than one row is awaited because the list is taken to have arrived only when the
        // server's games show, not just a single row.
        TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is MixlistFragment } }
        // the server's games reach the list's rows
        TestServer.awaitMain { main.findViewById<RecyclerView>(R.id.telvolioMixlistRecycler).adapter?.itemCount?.takeIf { it > 1 } }
        return main
    }

    /** Birthday and gender, which the servers ask for with the age_gender feature. */
    private fun enterBirthdayAndGender(main: MainActivity) {
        val page = TestServer.awaitMain { main.supportFragmentManager.fragments.firstOrNull { it is AgeGenderFragment2 } }.requireView()
        val submit = page.findViewById<View>(R.id.telvolio_age_gender_accept)
        page.findViewById<View>(R.id.telvolio_age_gender_birthday_input).performClick()
        // Confirming the birthday dialog keeps whatever date it offers; the test checks only that
        // the stored date is in range.
        TestServer.awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.findViewById<View>(R.id.common_birthday_dialog_positive).performClick()
        // a birthday alone doesn't allow sending
        assertTrue(!submit.isClickable)
        page.findViewById<View>(R.id.telvolio_age_gender_gender_input).performClick()
        val genders = TestServer.awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.telvolio_gender_dialog_radio_group) != null } }
        genders.findViewById<RadioButton>(R.id.telvolio_gender_dialog_radio_gender2).performClick()
        genders.findViewById<View>(R.id.telvolio_gender_dialog_positive).performClick()
        assertTrue(submit.isClickable)
        submit.performClick()
    }

    @Test
    fun aHostLaunchSignsInThroughTheTermsToTheGameList() {
        // Turning on age_gender for this player makes the servers ask for the birthday and gender
        // page.
        server.features["new-player"] = JSONObject().put("age_gender", JSONObject().put("is_enabled", true))
        val main = openGameList("new-player", ::enterBirthdayAndGender)
        val player = server.players.values.first { it.huid == "new-player" }
        // Choosing the second gender button is stored on the server as 0.
        assertEquals(0, player.gender)
        val birthday = JSONObject(player.birthday!!)
        // The stored month must fall in 0..11, so months are counted from 0, while days run 1..31.
        assertTrue(birthday.getInt("y") > 1900 && birthday.getInt("m") in 0..11 && birthday.getInt("d") in 1..31)
        // back asks to leave; leaving ends the session and the host hears of it
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(R.id.telvolio_options_dialog_positive).performClick()
        // Leaving with no play reports 0 earned.
        assertEquals("new-player:0", TestServer.awaitMain { sessionEnd })
        assertTrue(main.isFinishing)
    }

    @Test
    fun aStoredLevelUpOpensItsScreenOnce() {
        val main = openGameList("levelling-player")
        // what the time tracking stores when a game's level goes up
        PrefsStore.putString(context, "levelUpBundle", Gson().toJson(GameLevelUpBundle(3, 10, "Puzzle Quest - Match", null, null)))
        // The stored bundle is picked up only when pending dialogs are shown.
        PromoDialogManager.showPendingDialogs(main)
        val levelUp = TestServer.awaitMain { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == GameLevelUpActivity::class.java.name } }
        val screen = Robolectric.buildActivity(GameLevelUpActivity::class.java, levelUp).setup().get()
        assertTrue(!screen.isFinishing)
        // A second call after the screen opened starts no further level-up screen, so the bundle
        // is used up on the first show.
        PromoDialogManager.showPendingDialogs(main)
        assertEquals(null, generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == GameLevelUpActivity::class.java.name })
    }

    @Test
    fun playTimeIsReportedOnReturnAndShowsInGxpHistoryAndTheLedger() {
        // the game is installed on the device, so the list has it under keep playing
        TestServer.installApp(context, "com.example.puzzle")
        val main = openGameList("returning-player")
        val game = GameManager.findGame("com.example.puzzle")!!
        assertTrue(game.isInstall)
        // play time that the tracking service kept while the player was in the game
        val now = SystemClock.elapsedRealtime()
        // A single 120 second session, ending now, stands in for what the tracker kept while the
        // player was in the game.
        TimePlayStore.gameConfig = SyroRenTracker(game.pid).apply {
            addSession(PlaySession(game.pid).apply { startTime = now - 120_000; endTime = now })
        }
        // Opening the details screen on return is what reports the stored session.
        GameDetails.start(main, game)
        val details = Robolectric.buildActivity(GameDetails::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val player = server.players.values.first { it.huid == "returning-player" }
        // yesterday's daily target was met too
        player.playTime.getOrPut("com.example.other") { mutableMapOf() }[SdkServer.day(System.currentTimeMillis() - 86_400_000L)] = 60_000L
        // Sums the game's play time over all days; the 60 second entry for another game yesterday
        // is what makes the streak two days long.
        val played = TestServer.awaitMain { player.playTime[game.pid]?.values?.sum() }
        assertEquals(120_000L, played)
        // The stored tracker is cleared once its time has been reported.
        assertEquals(null, TimePlayStore.gameConfig)
        assertTrue(!details.isFinishing)

        // the game's level row opens its GXP history: a header and today's entry
        details.startActivity(Intent(details, GxpHistoryActivity::class.java).putExtra("game_extra", game))
        val history = Robolectric.buildActivity(GxpHistoryActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val rows = TestServer.awaitMain {
            history.findViewById<PaginatedRecycler>(R.id.gxp_history_activity_content_view).adapter?.let { adapter ->
                (adapter as HistoryAdapter).items.takeIf { items -> items.any { it is GxpHistoryEntry } } }
        }
        // Two rows: a header and today's entry.
        assertEquals(2, rows.size)

        // the reward ledger lists the daily reward that the first minute of play earned
        history.startActivity(Intent(history, RewardLedgerActivity::class.java))
        val ledger = Robolectric.buildActivity(RewardLedgerActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        // Only disabled entries with a positive amount count, which here means rewards already
        // earned.
        val entries = TestServer.awaitMain {
            ledger.findViewById<PaginatedRecycler>(R.id.telvolio_fragment_recycler).adapter?.let { adapter ->
                (adapter as LedgerAdapter).items.filter { it.isEnabled().not() && it.amount > 0 }.takeIf { it.isNotEmpty() } }
        }
        // The first minute of play earned a daily reward of 5.
        assertEquals(listOf(5), entries.map { it.amount })

        // back on the list the same day, the morning's streak badge is kept, so nothing completes
        TestServer.appInFront(context, context.packageName)
        // Drains activities already started, so the next read sees only what the resume starts.
        generateSequence { shadowOf(main).nextStartedActivity }.count()
        mainScreen.pause().resume()
        // A streak badge cached earlier the same day is kept, so the resume shows no completed
        // badge.
        assertEquals(null, TestServer.awaitMain { SyroRenManager.currentBadge }.takeIf { it.complete })
        // on a new day the cache is stale: the badge, now complete, opens the completion screen
        SyroRenManager.badges.clear()
        // With the cache cleared the badge is fetched again, now complete, and the completion
        // screen opens.
        mainScreen.pause().resume()
        val complete = TestServer.awaitMain { shadowOf(main).nextStartedActivity }
        assertEquals(SyroRenCompleteActivity::class.java.name, complete.component!!.className)
        val screen = Robolectric.buildActivity(SyroRenCompleteActivity::class.java, complete).setup().get()
        // Two days: yesterday's other game and today's puzzle.
        assertEquals("2 day streak!", screen.findViewById<TextView>(R.id.daily_play_dialog_streak).text.toString())
        // the streak button shows the two days, and its drop-down tells of them
        val streakButton = main.findViewById<View>(R.id.telvolioTopBarButton1)
        // The streak button's number may update after the resume, so the test waits for "2".
        assertEquals("2", TestServer.awaitMain { streakButton.findViewById<TextView>(R.id.telvolioTopBarItemNumber).text.toString().takeIf { it == "2" } })
        streakButton.findViewById<View>(R.id.telvolioTopBarItemShrink).performClick()
        val description = TestServer.awaitMain { main.findViewById<TextView>(R.id.telvolioSyroRenDescription)?.takeIf { it.isShown } }
        assertEquals("You played today! Day 2 of your streak.", description.text.toString())
        // leaving tells the host what the session earned: the daily reward
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.telvolio_options_dialog_positive).performClick()
        // The session earned the daily reward of 5, which the host hears about on leaving.
        assertEquals("returning-player:5", TestServer.awaitMain { sessionEnd })
    }
}
