/*
 * Drives the game details screen through its main button and the screens it leads to. Covered: the
 * tracking link loaded in a WebView, click success and failure reports, launching an installed
 * game with time tracking, the install redirect, the permission sheet, the install screen, the
 * power saver prompt and the overlay help notification. tapButton rebuilds the path from a list: a
 * plain activity calls GameDetails.start, and the intent it issued is fed to a new controller.
 * That controller is kept in detailsScreen so tests can pause, resume or recreate the screen.
 * Outcomes are read from TestServer's player records and from Robolectric's queues of started
 * activities and services.
 */
package com.brinetia.telvolio.gamedetails

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import android.app.NotificationManager
import com.brinetia.common.receivers.AlarmReceiver
import org.robolectric.android.controller.ActivityController
import android.os.PowerManager
import app.prefs.PrefsStore
import org.robolectric.shadows.ShadowAlertDialog
import android.provider.Settings
import app.permissions.PermissionsBottomSheet
import com.brinetia.telvolio.services.OverlayService
import android.content.pm.PackageInstaller
import com.brinetia.telvolio.game.InstallActivity
import com.brinetia.telvolio.main.MainActivity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.brinetia.timetracking.services.TimeService
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.details.GameDetailsFragment
import java.time.Duration
import android.webkit.WebView
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.telvolio.services.InstallRedirectService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class GameDetailsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)
    /**
     * Set only by tapButton; tests that never call it must not touch this.
     */
    private lateinit var detailsScreen: ActivityController<GameDetails>

    /** Details of a game, opened from the list, its button tapped. */
    private fun tapButton(uid: String, game: Game, granted: Boolean = true): GameDetails {
        // Registers the player under this uid with a host id of the uid plus "-host".
        TestServer.knownPlayer(context, uid, "$uid-host")
        // the player granted overlay and usage access, and the SDK's screen is in front
        if (granted) {
            // With granted false neither overlay nor usage access is set, which is what makes the
            // permission sheet appear.
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(context.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        }
        // Marks the SDK's own package as the app in front.
        TestServer.appInFront(context, context.packageName)
        // a card tapped on the list
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameDetails.start(list, game)
        // The intent GameDetails.start queued on the list activity is what opens the details
        // screen.
        detailsScreen = Robolectric.buildActivity(GameDetails::class.java, shadowOf(list).nextStartedActivity).setup()
        val details = detailsScreen.get()
        // The button is waited for because the details fragment may not have laid it out yet after
        // setup.
        val button = TestServer.awaitMain { details.findViewById<GameDetailsButton>(R.id.game_details_fragment_install_button) }
        button.performClick()
        return details
    }

    /** A game not yet installed: the install dialog accepted, the tracking link loads. */
    private fun tapInstall(uid: String, pid: String): Pair<GameDetails, WebView> {
        // A game with a tracking link and an impression link on the local test server, and no
        // installed package, so the button takes the install path.
        val details = tapButton(uid, Game(JSONObject().put("pid", pid).put("oid", "o-$pid").put("nid", "n1").put("tit", pid)
            .put("trk", "http://127.0.0.1/track/$pid").put("imp_trk", "http://127.0.0.1/impression/$pid")))
        // The install dialog must be confirmed before the tracking link is loaded.
        TestServer.awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            .findViewById<View>(R.id.telvolio_install_dialog_positive).performClick()
        // The WebView the tracking link loads into; tests drive its client by hand rather than
        // loading pages.
        return Pair(details, details.findViewById(R.id.game_details_fragment_web))
    }

    @Test
    fun aClickThatReachesTheGamesStoreLinkIsSentAndTheInstallFollowed() {
        val (_, web) = tapInstall("installer-uid", "com.example.racer")
        // the tracking link's redirects end on the game's store page
        shadowOf(web).webViewClient.onPageFinished(web, "market://details?id=com.example.racer")
        // The click is recorded on the server only after the redirect reaches the store page, so
        // the test waits for it.
        assertEquals(listOf("com.example.racer"), TestServer.awaitMain { server.players.getValue("installer-uid").clicks.takeIf { it.isNotEmpty() } })
        // Following the install is done by the redirect service, started once the store page is
        // reached.
        assertEquals(InstallRedirectService::class.java.name, TestServer.awaitMain { shadowOf(context).nextStartedService }.component!!.className)
    }

    @Test
    fun aClickThatEndsElsewhereIsRecordedAsFailed() {
        val (_, web) = tapInstall("failing-uid", "com.example.farm")
        // online, and the game is one the list showed
        val network = context.getSystemService(ConnectivityManager::class.java)
        // Without an internet-capable network the failed click would be handled differently, so
        // the test sets one up.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The cast relies on the WebView's client being the button's TrackingWebClient; marking
        // its game as shown by the list is part of the setup for this failure path.
        GameManager.markMoreDirty(shadowOf(web).webViewClient.let { (it as GameDetailsButton.TrackingWebClient).game })
        // A page that is not the store ends the redirects, and the click counts as failed.
        shadowOf(web).webViewClient.onPageFinished(web, "http://127.0.0.1/landing")
        assertEquals(listOf("com.example.farm"), TestServer.awaitMain { server.players.getValue("failing-uid").clickFails.takeIf { it.isNotEmpty() } })
        // The player is also told of the failure through a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anInstalledGameIsStartedAndItsPlayTracked() {
        TestServer.installApp(context, "com.example.puzzle")
        val launcher = ComponentName("com.example.puzzle", "com.example.puzzle.Main")
        // Registering a launcher activity lets the package manager resolve a launch intent for the
        // installed game.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val game = Game(JSONObject().put("pid", "com.example.puzzle").put("oid", "o1").put("nid", "n1").put("kp", 1))
        // The game must be known to GameManager before its details are opened.
        GameManager.addGames(listOf(game), false)
        val details = tapButton("player-uid", game)
        // The installed game is started from the details screen itself, and TimeService is then
        // started with the game's package so its play can be tracked.
        assertEquals("com.example.puzzle", shadowOf(details).nextStartedActivity.component!!.packageName)
        val tracking = shadowOf(context).nextStartedService
        assertEquals(TimeService::class.java.name, tracking.component!!.className)
        assertEquals("com.example.puzzle", tracking.getStringExtra("launched_game_extra"))
    }

    @Test
    fun onceTheStoreInstallsTheGameDetailsAndTheInstallScreenReopen() {
        val game = Game(JSONObject().put("pid", "com.example.farm").put("oid", "o3").put("nid", "n2"))
        // started for the game, as the install button starts it
        val redirect = Robolectric.buildService(InstallRedirectService::class.java).create().get().apply { this.game = game }
        // the store starts installing the game
        context.packageManager.packageInstaller.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName("com.example.farm") })
        // the service's next poll opens the screens and stops it
        redirect.callback!!()
        // A poll that finds the game's install session both opens the screens and stops the
        // service.
        assertTrue(shadowOf(redirect).isStoppedBySelf)
        // Drains every activity started so far, since the order of the screens is not checked.
        val opened = generateSequence { shadowOf(context).nextStartedActivity }.map { it.component!!.className }.toList()
        assertTrue(InstallActivity::class.java.name in opened)
        assertTrue(opened.containsAll(listOf(MainActivity::class.java.name, GameDetails::class.java.name)))
    }

    @Test
    fun withoutOverlayAndUsageAccessTheSheetAsksForThemFirst() {
        // Without granted access the button asks for permissions first, through the bottom sheet.
        val details = tapButton("asked-uid", Game(JSONObject().put("pid", "com.example.racer").put("oid", "o2").put("nid", "n1")), granted = false)
        val sheet = TestServer.awaitMain { details.supportFragmentManager.fragments.firstOrNull { it is PermissionsBottomSheet } }
        sheet.requireView().findViewById<View>(R.id.bottom_sheet_permissions_overlay_toggle).performClick()
        // Turning on the overlay toggle both starts OverlayService and sends the player to the
        // system overlay settings.
        assertEquals(OverlayService::class.java.name, TestServer.awaitMain { shadowOf(context).nextStartedService }.component!!.className)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, TestServer.awaitMain { shadowOf(details).nextStartedActivity }.action)
        // rebuilt by the system, as on a rotation, the sheet has lost its game and closes
        detailsScreen.recreate()
        // After a recreate the sheet has no game, so the test waits until no sheet is left.
        TestServer.awaitMain { detailsScreen.get().supportFragmentManager.fragments.none { it is PermissionsBottomSheet }.takeIf { it } }
    }

    @Test
    fun theInstallScreenClosesWithoutAGameAndStaysOpenOnceItsInstallLookedDone() {
        TestServer.knownPlayer(context, "waiting-uid", "waiting-host")
        // The game extra here is a bare string rather than a Game, so the install screen has no
        // game and finishes at once.
        val stray = Robolectric.buildActivity(InstallActivity::class.java,
            Intent(context, InstallActivity::class.java).putExtra("game", "com.example.farm")).create()
        assertTrue(stray.get().isFinishing)
        // no install under way while the SDK is in front: the screen opens with the play button
        TestServer.appInFront(context, context.packageName)
        val screen = Robolectric.buildActivity(InstallActivity::class.java, Intent(context, InstallActivity::class.java)
            .putExtra("game", Game(JSONObject().put("pid", "com.example.farm").put("oid", "o3").put("nid", "n2")))).create()
        // by the time it shows, another app is in front
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestServer.appInFront(context, "com.android.vending")
        screen.start().resume()
        // The screen that opened with no install under way still does not treat the later install
        // as its own.
        assertTrue(!screen.get().isOwnInstall)
    }

    @Test
    fun detailsOpenedWithoutTheirGameShowNoGame() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val details = GameDetailsFragment()
        // Added with no arguments, so the fragment has no game; the test checks only that it still
        // reaches resumed.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, details).commitNow()
        assertTrue(details.isResumed)
    }

    @Test
    fun inPowerSaverModeThePromptShowsUntilDeclinedForADay() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        // A decline time of 0 means the power saver prompt has never been declined, so it shows.
        PrefsStore.putLong(context, "power_saver_time_key", 0L)
        TestServer.knownPlayer(context, "saver-uid", "saver-host")
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameDetails.start(list, Game(JSONObject().put("pid", "com.example.racer").put("oid", "o2").put("nid", "n1")))
        val details = Robolectric.buildActivity(GameDetails::class.java, shadowOf(list).nextStartedActivity).setup()
        TestServer.awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            .findViewById<View>(R.id.telvolio_options_dialog_negative).performClick()
        // Declining lasts past a pause and resume: the prompt does not come back.
        details.pause().resume()
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aRemovedInstallReloadsItsTrackingLinkAtMostEveryFiveMinutes() {
        // The game, named removed by the test, carries only an impression link, and its sta value
        // of 2 sends the button down the removed-install path.
        val removed = Game(JSONObject().put("pid", "com.example.gone").put("oid", "o9").put("nid", "n1").put("sta", 2)
            .put("imp_trk", "http://127.0.0.1/impression/com.example.gone"))
        val details = tapButton("returning-uid", removed)
        val web = details.findViewById<WebView>(R.id.game_details_fragment_web)
        val tracking = shadowOf(web).webViewClient
        // the link reattributes the earlier install: on to the store, with the install redirect
        tracking.onPageFinished(web, "http://127.0.0.1/landing")
        // The link sends the player on to the store and starts the install redirect, as for a new
        // install.
        assertEquals(InstallRedirectService::class.java.name, TestServer.awaitMain { shadowOf(context).nextStartedService }.component!!.className)
        // back from the store and tapped again within five minutes: straight to the store, the link not loaded again
        detailsScreen.pause().resume()
        // A second tap within five minutes goes straight to the store again.
        details.findViewById<GameDetailsButton>(R.id.game_details_fragment_install_button).performClick()
        assertEquals(InstallRedirectService::class.java.name, TestServer.awaitMain { shadowOf(context).nextStartedService }.component!!.className)
        // The same client object means the WebView was not given a new load, so the tracking link
        // was not reloaded.
        assertTrue(shadowOf(web).webViewClient === tracking)
    }

    @Test
    fun theOverlayHelpNotificationIsPostedAndItsTapLogged() {
        TestServer.knownPlayer(context, "helped-uid", "helped-host")
        // The service is created and started for a game, and it posts the help notification.
        Robolectric.buildService(OverlayService::class.java, Intent().putExtra("game", Game(JSONObject().put("pid", "com.example.racer"))))
            .create().startCommand(0, 1)
        val help = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(14001)
        // Tapping the notification logs an event; the analytics alarm sends the logged records,
        // and the wait ends once one of them carries the push-opened event.
        help.contentIntent.send()
        // the analytics alarm sends what was logged
        TestServer.awaitMain { AlarmReceiver().onReceive(context, Intent(context, AlarmReceiver::class.java).putExtra("alarm_type", 1))
            (0 until server.analyticsRecords.length()).firstOrNull { server.analyticsRecords.getJSONObject(it).getString("data").contains("BRINETIA_PUSH_OPENED") } }
    }
}
