/*
 * Tests AutoClickerManager against the test server. Installed package names are hashed with the
 * manager's pid as salt and matched against the server's hash list. Scans and list fetches are
 * throttled by times stored in PrefsStore. A first match is reported at the log-only level, and a
 * second match blocks the user. The second test goes through PromoDialogManager.showIfDue, where a
 * game click starts the check and a later click shows a notice whose code can be copied.
 */
package autoclicker

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.brinetia.telvolio.R
import android.content.pm.ApplicationInfo
import app.base2.PromoDialogManager
import app.prefs.PrefsStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import android.content.pm.PackageInfo
import app.userhandler.UserPlayHandler
import app.util2.RequestSigner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import user.profile.UserProfileUpdater
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class AutoClickerManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    /** The checks' state is kept on the device: each test starts and leaves it empty. */
    @Before @After
    fun forgetEarlierChecks() = runBlocking {
        // These keys hold the throttle times and the hashes found so far. Leftovers would make the
        // next test's first check skip work or see an earlier result.
        listOf("ac_last_check_key", "ac_last_fetch_key", "ac_first_cs_key", "ac_second_cs_key", "ac_cs_key", "ac_current_cs_key")
            .forEach { PrefsStore.removeKey(context, it) }
    }

    /**
     * A new manager is built for each check, so only what is stored in preferences carries over
     * between checks.
     */
    private fun check() = runBlocking { AutoClickerManager(context, UserPlayHandler()).fetchAndCheck() }

    /**
     * Sets a stored time key millis into the past, which gets past a throttle without waiting.
     */
    private fun backdate(key: String, millis: Long) = PrefsStore.putLong(context, key, System.currentTimeMillis() - millis)

    @Test
    fun scansAndFetchesAreThrottledAndASecondClickerBlocksTheUser() {
        val player = TestServer.knownPlayer(context, "second-uid", "second-user")
        // pid is the salt: each expected hash is sha1 of the package name followed by it.
        val salt = AutoClickerManager(context, UserPlayHandler()).pid
        val tapper = RequestSigner.sha1("com.example.tapper" + salt)
        val presser = RequestSigner.sha1("com.example.presser" + salt)
        server.clickerHashes.clear()
        server.clickerHashes += tapper
        // Nothing installed matches, so the result is an empty hash at the log-only level.
        assertEquals(Pair("", AUTO_CLICKER_LEVEL_LOG_ONLY), check())
        // a clicker installed within 30 minutes of a scan is not looked for
        TestServer.installApp(context, "com.example.tapper")
        assertEquals(Pair("", AUTO_CLICKER_LEVEL_LOG_ONLY), check())
        // 31 minutes back puts the last scan beyond the 30-minute limit.
        backdate("ac_last_check_key", 31 * 60 * 1000L)
        // Found and returned at the log-only level, and recorded on the server as the player's
        // first clicker.
        assertEquals(Pair(tapper, AUTO_CLICKER_LEVEL_LOG_ONLY), check())
        assertEquals(tapper, player.firstClicker)
        // the list is fetched at most every 2 hours, so a clicker listed since is not known yet
        server.clickerHashes += presser
        shadowOf(context.packageManager).removePackage("com.example.tapper")
        TestServer.installApp(context, "com.example.presser")
        // presser is installed, but the list kept from the last fetch does not have its hash yet.
        assertEquals(Pair("", AUTO_CLICKER_LEVEL_LOG_ONLY), check())
        // 121 minutes exceeds the two-hour limit, so the next check fetches the list that includes
        // presser.
        backdate("ac_last_fetch_key", 121 * 60 * 1000L)
        // A second clicker after the first returns the notify-and-block level, and the block is
        // stored both on the server and in the local profile.
        assertEquals(Pair(presser, AUTO_CLICKER_LEVEL_NOTIFY_BLOCK), check())
        assertEquals(true, player.blocked)
        assertEquals(true, UserProfileUpdater.getLocalUser(context)?.blocked)
        // A check right after the block returns the ignore level with no hash, unlike the
        // throttled checks above that returned log-only.
        assertEquals(Pair("", AUTO_CLICKER_LEVEL_IGNORE), check())
        shadowOf(context.packageManager).removePackage("com.example.presser")
    }

    @Test
    fun anInstalledClickerOnTheServersListIsReportedAndNoticed() {
        TestServer.knownPlayer(context, "clicker-uid", "clicker-user")
        val salt = AutoClickerManager(context, UserPlayHandler()).pid
        server.clickerHashes += RequestSigner.sha1("com.example.tapper" + salt)

        TestServer.installApp(context, "com.example.tapper")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // a game-button click checks in the background and lets the click through
        assertEquals(false, PromoDialogManager.showIfDue(host, false, 1_000_000L))
        val hash = RequestSigner.sha1("com.example.tapper" + salt)
        // reported to the server, whose answer the SDK keeps
        assertEquals(hash, TestServer.awaitMain { PrefsStore.getString(context, "ac_first_cs_key").takeIf { it.isNotEmpty() } })
        assertEquals(hash, server.players.getValue("clicker-uid").firstClicker)
        // the next click shows the notice, and a user's click within 5 minutes of it does not
        assertEquals(true, PromoDialogManager.showIfDue(host, false, 2_000_000L))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // 2,200,000 is 200,000 ms, or 3 min 20 s, after the notice, which is inside the
        // five-minute window.
        assertEquals(false, PromoDialogManager.showIfDue(host, true, 2_200_000L))
        // a tap on the notice's code copies it
        val notice = ShadowDialog.getLatestDialog()
        // Idling lays out the dialog so the code view gets a size and position to tap.
        shadowOf(Looper.getMainLooper()).idle()
        val code = notice.findViewById<TextView>(R.id.common_copy_code)
        assertTrue(code.width > 0)
        // A down followed by an up, one pixel inside the code view's corner, is sent to the copy
        // component so it registers a tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            notice.findViewById<View>(R.id.common_fancy_error_copy_component)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, it, code.left + 1f, code.top + 1f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(code.text.toString(),
            context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        // closed with back, the notice shows again at a later click
        notice.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // 2,600,000 is 600,000 ms, ten minutes, after the notice was shown at 2,000,000.
        assertEquals(true, PromoDialogManager.showIfDue(host, false, 2_600_000L))
        // The dialog now showing is a new one, not the cancelled notice.
        assertTrue(ShadowDialog.getLatestDialog() !== notice && ShadowDialog.getLatestDialog().isShowing)
    }
}
