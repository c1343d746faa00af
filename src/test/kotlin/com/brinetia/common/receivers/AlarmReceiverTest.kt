/*
 * Checks that AlarmReceiver, given an intent with alarm_type 1, submits the events recorded so far
 * to the analytics stream. An eligibility check for a blocked player runs first, and the test then
 * looks for the resulting invalid-user initialize event among the server's records.
 */
package com.brinetia.common.receivers

import android.content.Intent
import com.brinetia.telvolio.TelvoLio
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvolioserver.SdkServer
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    @Test
    fun theAnalyticsAlarmSubmitsTheRecordedEvents() {
        // The player is stored as blocked, so the eligibility check for analytics-user is expected
        // to log the invalid-user event.
        server.players["analytics"] = SdkServer.Player("analytics", "analytics-user").apply { blocked = true }
        var eligible: Boolean? = null
        TelvoLio.checkIfEligibleCallback(context, "analytics-user", object : TelvoLio.CheckIfEligibleCallback {
            override fun onCompletion(isEligible: Boolean) { eligible = isEligible }
        })
        // Waits until the callback has given an answer, whether true or false.
        TestServer.awaitMain { eligible }

        AlarmReceiver().onReceive(context, Intent(context, AlarmReceiver::class.java).putExtra("alarm_type", 1))

        val record = TestServer.awaitMain {
            (0 until server.analyticsRecords.length()).map { server.analyticsRecords.getJSONObject(it) }
                .firstOrNull { it.getString("data").contains("INITIALIZE_LOYALTY_PLAY_INVALID_USER") }
        }
        // The record arrived in the stream named telvolio-sdk.
        assertTrue(record.getString("stream") == "telvolio-sdk")
    }
}
