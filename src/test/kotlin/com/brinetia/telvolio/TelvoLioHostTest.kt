/*
 * Calls TelvoLio's public entry points the way a host app does: the eligibility check, the launch,
 * and MainActivity started with a sign-in payload, all against TestServer. The SDK answers through
 * callbacks and dialogs. So each test captures the answer in a local variable and waits with
 * TestServer.awaitMain on a block that gives null until the answer arrives.
 */
package com.brinetia.telvolio

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import app.telvolio.launch.TelvoLioPayload
import com.brinetia.telvolio.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvolioserver.SdkServer
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class TelvoLioHostTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Connected once per test; its players map is what the tests edit to change server answers.
     */
    private val server = TestServer.connect(context)

    /**
     * Turns the callback check into a plain Boolean; answer stays null until onCompletion runs,
     * and awaitMain waits for it.
     */
    private fun eligible(huid: String): Boolean {
        var answer: Boolean? = null
        TelvoLio.checkIfEligibleCallback(context, huid, object : TelvoLio.CheckIfEligibleCallback {
            override fun onCompletion(isEligible: Boolean) { answer = isEligible }
        })
        return TestServer.awaitMain { answer }
    }

    @Test
    fun hostAsksWhetherItsUserIsEligible() {
        assertEquals(true, eligible("host-user"))
        // The map key "blocked" and the huid "blocked-user" differ; the check below passes the
        // huid.
        server.players["blocked"] = SdkServer.Player("blocked", "blocked-user").apply { blocked = true }
        assertEquals(false, eligible("blocked-user"))
    }

    @Test
    fun requestsWithAnotherKeyAreRefused() {
        // Requests signed with a key the server does not expect get a false answer rather than an
        // error.
        TelvoLio.setDevKey(context, "wrong-key")
        assertEquals(false, eligible("host-user"))
    }

    @Test
    fun aFourthLaunchWithinAMinuteIsRefusedWithTheSpamDialog() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Four launches in a row, each awaited, each recording which activity class was started,
        // or null if none was.
        val opened = (1..4).map {
            var done = false
            TelvoLio.launchCallback(host, { done = true }, "eager-user", -1, false, object : TelvoLio.SessionEndCallback {
                override fun onSessionEnd(userId: String, currencyEarned: Int) {}
            })
            TestServer.awaitMain { done.takeIf { it } }
            shadowOf(host).nextStartedActivity?.component?.className
        }
        // The first three launches open MainActivity; the fourth starts nothing.
        assertEquals(List(3) { MainActivity::class.java.name } + listOf(null), opened)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aRefusedSignInShowsTheError() {
        // A payload carrying a key the server rejects, so sign-in fails with a signature error.
        val payload = TelvoLioPayload("wrong-key", "refused-user", TelvoLioColors(), null)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(TelvoLio.PAYLOAD_EXTRA, payload)).setup().get()
        val error = TestServer.awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(error.findViewById<TextView>(R.id.telvolio_error_generic_message).text.contains("Bad signature"))
        // the sign-in ends without a user, and the screen stays
        TestServer.awaitMain { main.isLaunching.not().takeIf { it } }
        assertTrue(!main.isFinishing)
    }
}
