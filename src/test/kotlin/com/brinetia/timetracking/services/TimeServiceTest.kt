/*
 * Robolectric tests of TimeService that fake the device around it: usage-stats events put a
 * package in front, the main looper's clock is advanced by hand, and each tick is run by calling
 * the service's callback directly. play() sets up what most tests share and starts the service.
 * Outcomes are read back from TestServer's player records, from NotificationService starts
 * carrying popups as a "noti" integer list, from posted notifications and from started activities.
 * Each test destroys its service controller at the end.
 */
package com.brinetia.timetracking.services

import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.installs.GameHolderRegistry
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.main.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import telvolioserver.SdkServer
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class TimeServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so connect's resets of preferences and of the
     * error-dialog flag run before every test.
     */
    private val server = TestServer.connect(context)
    private val puzzle = "com.example.puzzle"

    /**
     * Records a resume event of the package's Main class, stamped 500 ms before now, in the shadow
     * UsageStatsManager; ticks after it see the package in front.
     */
    private fun inFront(pkg: String) = shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main")
            .setTimeStamp(System.currentTimeMillis() - 500).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())

    /**
     * Runs every main-looper task that falls due within those seconds, so two minutes of play pass
     * without waiting for them.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The puzzle, known to the SDK, is in front. The service's own first ticks run before it is,
     * then the test runs the 2-second ticks; the first one sees the game.
     */
    private fun play(launchedBySdk: Boolean): Pair<ServiceController<TimeService>, TimeService> {
        // The game is installed on the device and listed in GameManager with kp 1 and clv 1, as
        // SdkServer's game() marks an installed game at level 1.
        TestServer.installApp(context, puzzle)
        GameManager.addGames(listOf(Game(JSONObject().put("pid", puzzle).put("oid", "o1").put("nid", "n1").put("kp", 1).put("clv", 1))), false)
        ShadowSettings.setCanDrawOverlays(true)
        val start = Intent()
        // Only an SDK launch registers the session and puts the package in the start intent; the
        // third test leaves both out and gets the not-recorded notice.
        if (launchedBySdk) {
            GameHolderRegistry.value!!.trackGameSession(context, true, puzzle)
            start.putExtra("launched_game_extra", puzzle)
        }
        val tracking = Robolectric.buildService(TimeService::class.java, start).create().startCommand(0, 1)
        // reschedule gets 3,600,000 ms, an hour; from here the test calls callback itself for each
        // tick it needs.
        val service = tracking.get().apply { reschedule(3_600_000) }
        // A second of real time passes, so the resume event, stamped 500 ms back, falls after the
        // service started.
        Thread.sleep(1_000)
        inFront(puzzle)
        service.callback!!()
        return Pair(tracking, service)
    }

    /** The in-game popups the service asked for since the last call. */
    private fun popups() = generateSequence { shadowOf(context).nextStartedService }
        .filter { it.component?.className == NotificationService::class.java.name }.toList()

    /** The popup as the system starts it, slid in over the game: its service and its view. */
    private fun showPopup(start: Intent): Pair<NotificationService, View> {
        // animation frames follow the test's clock, a frame at a time, so the popup holds after sliding in
        ShadowChoreographer.setPaused(true)
        val popupService = Robolectric.buildService(NotificationService::class.java, start).create().startCommand(0, 1).get()
        // Twenty 50 ms steps give one second of looper time, for the slide-in to finish frame by
        // frame.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // The popup is taken to be the last view added to the window manager, which comes after
        // the tracking service's own window.
        return Pair(popupService, Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.last())
    }

    /** The popup slid in, and tapped. */
    private fun tapPopup(start: Intent) {
        val (_, popup) = showPopup(start)
        // A DOWN and an UP at the same point (5, 5) and the same time 0 make a tap, not a swipe.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
    }

    /**
     * Returns the positive button of a showing options dialog, or fails with awaitMain's
     * AssertionError after 20 s.
     */
    private fun optionsDialogPositive() = TestServer.awaitMain {
        ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.telvolio_options_dialog_positive) != null }
    }.findViewById<View>(R.id.telvolio_options_dialog_positive)

    /** Two minutes of a game the SDK launched, then [end]: the play time the servers got. */
    private fun playedTwoMinutes(uid: String, end: (TimeService) -> Unit): Long {
        // The server's route answers Unknown user for a uid it has not stored, so the player must
        // exist before the session's time is sent.
        val player = TestServer.knownPlayer(context, uid, "$uid-host")
        val (tracking, service) = play(launchedBySdk = true)
        idleFor(120)
        end(service)
        // This stays null until the first addTime creates the puzzle's entry; after that it gives
        // the ms of all its days, summed.
        val played = TestServer.awaitMain { player.playTime[puzzle]?.values?.sum() }
        tracking.destroy()
        return played
    }

    @Test
    fun aLaunchedGameSeenInFrontIsTimedAndItsPlayReachesTheServers() {
        // back in the SDK, one tick sees the host app, the next ends the session and sends its time
        val played = playedTwoMinutes("timed-uid") { service ->
            inFront(context.packageName)
            service.callback!!()
            service.callback!!()
        }
        assertTrue("$played", played in 120_000L..125_000L)
    }

    @Test
    fun aLevelUpWhilePlayingPopsUpOverTheGameAndItsTapOpensTheSdk() {
        val player = TestServer.knownPlayer(context, "levelling-uid", "levelling-host")
        // 9.5 minutes yesterday: 95 of the 100 GXP that make the game's level 2
        player.playTime[puzzle] = mutableMapOf(SdkServer.day(System.currentTimeMillis() - 86_400_000) to 570_000L)
        val (tracking, service) = play(launchedBySdk = true)
        // a minute in: first the welcome, then the minute is sent as a slice while the game stays in front
        idleFor(61)
        service.callback!!()
        assertEquals(listOf(6), popups().single().getIntegerArrayListExtra("noti"))
        // the next tick's check, which the service makes once its timer has run a minute of real time
        service.checkForegroundGame(puzzle, 0)
        // Once the minute arrives, 570,000 ms yesterday plus at least 60,000 ms today gives gxp()
        // 95 + 10 = 105, so glv rises from 1 to 2 for 10 units. Both days also meet the 60,000 ms
        // target, so the streak is 2.
        val levelUp = TestServer.awaitMain { popups().singleOrNull() }
        // the game's level with its XP and units, the player's XP, and today's minute completing a 2-day streak with its reward
        assertEquals(listOf(0, 1, 2, 3, 8, 9), levelUp.getIntegerArrayListExtra("noti"))
        tapPopup(levelUp)
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        // a badge popup without its badge shows nothing in its place
        Robolectric.buildService(NotificationService::class.java, Intent().putIntegerArrayListExtra("noti", arrayListOf(7)))
            .create().startCommand(0, 2)
        // restarted by the system without an intent, the service just stops
        val restarted = Robolectric.buildService(NotificationService::class.java).create().get()
        (restarted as Service).onStartCommand(null, 0, 3)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        tracking.destroy()
    }

    @Test
    fun aGameTheSdkDidNotLaunchGetsTheNoticeThatItIsNotRecordedLeadingToItsDetails() {
        TestServer.knownPlayer(context, "unlaunched-uid", "unlaunched-host")
        val (tracking, _) = play(launchedBySdk = false)
        // Here the notice is the only popup, and it was asked for on the very first tick.
        val notice = popups().single()
        assertEquals(listOf(10, 11), notice.getIntegerArrayListExtra("noti"))
        assertEquals(context.getString(R.string.telvolio_time_track_fail_title), notice.getStringExtra("time_track_fail_message_1"))
        tapPopup(notice)
        // Unlike the level-up popup, this tap opens the game's details rather than MainActivity.
        val details = shadowOf(context).nextStartedActivity
        assertEquals(GameDetails::class.java.name, details.component!!.className)
        // the same notice swiped up instead: it slides away and its service stops
        val (swiped, popup) = showPopup(notice)
        // A press at y 100 and a move to y 0 50 ms later make a 100 px upward swipe.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 100f, 0))
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 5f, 0f, 0))
        // Half a second of looper time lets the popup slide away before its service stops itself.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertTrue(shadowOf(swiped).isStoppedBySelf)
        tracking.destroy()
    }

    @Test
    fun aPlayerWhoStopsTouchingIsAskedIfStillPlayingUntilTheyTouchAgain() {
        TestServer.knownPlayer(context, "idle-uid", "idle-host")
        val (tracking, service) = play(launchedBySdk = true)
        // Sixty-one seconds with no touch, then a tick, post notification 1996, which asks whether
        // the player is still playing.
        idleFor(61)
        service.callback!!()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(1996))
        // a touch anywhere on the screen reaches the service's 1x1 window
        service.overlayView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertNull(notifications.getNotification(1996))
        tracking.destroy()
    }

    @Test
    fun turningTheScreenOffEndsTheSessionWithThePlaySoFar() {
        // this tick sees the change; the service then checks every 20 s, the first check at once, and that one ends the session
        val played = playedTwoMinutes("dark-uid") { service ->
            shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
            service.callback!!()
        }
        assertTrue("$played", played in 120_000L..125_000L)
    }

    @Test
    fun fromTheStickyNotificationThePlayerTurnsRecordingOff() {
        TestServer.knownPlayer(context, "private-uid", "private-host")
        // The service is started without the launch extra; the foreground notification it posts is
        // the sticky one.
        val tracking = Robolectric.buildService(TimeService::class.java, Intent()).create().startCommand(0, 1)
        val sticky = shadowOf(tracking.get()).lastForegroundNotification
        TestServer.bindSessionEndService(context)
        // The activity is built from the intent inside the notification's content PendingIntent,
        // the same intent a tap on the notification would start.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(sticky.contentIntent).savedIntent).setup().get()
        // it asks whether to stop recording, over the list
        optionsDialogPositive().performClick()
        assertEquals(TimeService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        val banner = main.findViewById<View>(R.id.telvolio_mixlist_tracking_off_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        // the banner asks to turn it off for good
        banner.performClick()
        optionsDialogPositive().performClick()
        assertEquals(View.GONE, banner.visibility)
        // The call that preceded tracking in play() now starts no TimeService; the sequence drains
        // the queue of started services.
        GameHolderRegistry.value!!.trackGameSession(context, true, puzzle)
        assertNull(generateSequence { shadowOf(context).nextStartedService }.firstOrNull { it.component?.className == TimeService::class.java.name })
        tracking.destroy()
    }
}
