package com.brinetia.telvolio

import org.junit.Assert.assertEquals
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
}
