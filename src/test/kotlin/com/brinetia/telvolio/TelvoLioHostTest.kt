package com.brinetia.telvolio

import android.app.Activity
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
    private val server = TestServer.connect(context)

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
        server.players["blocked"] = SdkServer.Player("blocked", "blocked-user").apply { blocked = true }
        assertEquals(false, eligible("blocked-user"))
    }

    @Test
    fun requestsWithAnotherKeyAreRefused() {
        TelvoLio.setDevKey(context, "wrong-key")
        assertEquals(false, eligible("host-user"))
    }

    @Test
    fun aFourthLaunchWithinAMinuteIsRefusedWithTheSpamDialog() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val opened = (1..4).map {
            var done = false
            TelvoLio.launchCallback(host, { done = true }, "eager-user", -1, false, object : TelvoLio.SessionEndCallback {
                override fun onSessionEnd(userId: String, currencyEarned: Int) {}
            })
            TestServer.awaitMain { done.takeIf { it } }
            shadowOf(host).nextStartedActivity?.component?.className
        }
        assertEquals(List(3) { MainActivity::class.java.name } + listOf(null), opened)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
