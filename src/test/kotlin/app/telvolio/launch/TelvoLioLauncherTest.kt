/*
 * Checks that runTimedLaunch sends the root probe result at most once a day. Backdating the stored
 * reset time to 0 makes the first launch send it, and a second launch right after leaves the
 * server's value untouched.
 */
package app.telvolio.launch

import app.prefs.PrefsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class TelvoLioLauncherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    @Test
    fun theRootProbeIsSentOnceADayWhileItsBitsStayTheSame() {
        val player = TestServer.knownPlayer(context, "probed-uid", "probed-user")
        // the last report is more than a day old
        PrefsStore.putLong(context, "telvolio_salt_bf00ff_reset_time", 0L)

        runBlocking { TelvoLioLauncher.runTimedLaunch(context) }
        // 0 bits: the probe's native library is device code that isn't here
        assertEquals(0, player.marsResult)

        // -1 is a marker that the server would overwrite if the probe were sent again. It
        // survives, so the second launch within the same day sent nothing.
        player.marsResult = -1
        runBlocking { TelvoLioLauncher.runTimedLaunch(context) }
        assertEquals(-1, player.marsResult)
    }
}
