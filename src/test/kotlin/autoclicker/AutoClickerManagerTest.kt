package autoclicker

import android.app.Activity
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class AutoClickerManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    private fun install(pkg: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    @Test
    fun anInstalledClickerOnTheServersListIsReportedAndNoticed() {
        TestServer.knownPlayer(context, "clicker-uid", "clicker-user")
        val salt = AutoClickerManager(context, UserPlayHandler()).pid
        server.clickerHashes += RequestSigner.sha1("com.example.tapper" + salt)

        install("com.example.tapper")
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
        assertEquals(false, PromoDialogManager.showIfDue(host, true, 2_200_000L))
    }
}
