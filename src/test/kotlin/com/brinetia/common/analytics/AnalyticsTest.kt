/*
 * Checks that analytics events reach the test server's stream. The app lifecycle listener opens
 * and closes sessions, logEvent records events with their parameters and user data, and
 * CrashHandler.reportCrash logs the stack trace and submits at once. received decodes each
 * accepted record's data string as JSON, and awaitEvent waits for the newest record whose event
 * name ends with the given name.
 */
package com.brinetia.common.analytics

import android.os.Bundle
import app.agegender.CrashHandler
import app.analytics.KinesisLogger
import app.telvolio.launch.AppLifecycleTracker
import app.util.logEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer.connect(context)

    /** The records the analytics endpoint accepted, newest last. */
    private fun received() = (0 until server.analyticsRecords.length())
        .map { JSONObject(server.analyticsRecords.getJSONObject(it).getString("data")) }

    private fun awaitEvent(name: String) = TestServer.awaitMain { received().lastOrNull { it.getString("event").endsWith(name) } }

    @Test
    fun sessionsAndEventsReachTheStreamOnBackgroundAndOnACrash() {
        TestServer.knownPlayer(context, "session-uid", "session-user")
        val app = AppLifecycleTracker.lifecycleListener
        // a session left open is reported as corrupted when the next one starts
        app.onForeground()
        // Two starts with no background in between leave the first session open.
        app.onForeground()
        context.logEvent("ANALYTICS_CHECK", Bundle().apply { putString("WHERE", "test") })
        app.onBackground()

        val event = awaitEvent("ANALYTICS_CHECK")
        assertEquals("test", event.getJSONObject("params").getString("WHERE"))
        assertEquals("0.2.17", event.getJSONObject("params").getString("VERSION"))
        assertTrue(event.getJSONObject("user").getString("BID").startsWith("bid_"))
        // The last two session starts; the first of them is the one left open.
        val starts = received().filter { it.getString("event").endsWith("_ANALYTICS_SESSION_START") }.takeLast(2)
        val corrupted = awaitEvent("_ANALYTICS_SESSION_CORRUPTED")
        // The corrupted report carries the id of the session that was never closed.
        assertEquals(starts[0].getJSONObject("params").getString("session_id"), corrupted.getJSONObject("params").getString("session_id"))

        // a crash logs its stack trace and submits at once, with the session's end recorded on background
        CrashHandler.reportCrash(context, IllegalStateException("boom"))
        assertTrue(awaitEvent("UNHANDLED_EXCEPTION").getJSONObject("params").getString("stack_trace").contains("boom"))
        // The session end that is sent belongs to the second session, the one closed by
        // onBackground.
        assertEquals(starts[1].getJSONObject("params").getString("session_id"),
            awaitEvent("_ANALYTICS_SESSION_END").getJSONObject("params").getString("session_id"))
    }

    @Test
    fun eventsLoggedBeforeTheRecorderExistsAreSentFirstOnceItDoes() {
        TestServer.knownPlayer(context, "queued-uid", "queued-user")
        // The recorder is saved and restored afterwards, so logging after the reset uses it again.
        val recorder = KinesisLogger.recorder
        // as before initialisation: no recorder, an empty queue
        KinesisLogger.recorder = null
        // An empty queue whose flushed flag is cleared, so the queued event is sent when a flush
        // happens.
        KinesisLogger.pendingEvents = arrayListOf()
        KinesisLogger.pendingFlushed = false
        // Logged while there is no recorder, so it goes into pendingEvents.
        context.logEvent("QUEUED_FIRST")
        KinesisLogger.recorder = recorder
        context.logEvent("RECORDED_SECOND")
        // The crash report submits at once and carries both events.
        CrashHandler.reportCrash(context, IllegalStateException("submit"))
        awaitEvent("UNHANDLED_EXCEPTION")
        val names = received().map { it.getString("event") }
        // The queued event comes directly before the one recorded after the recorder was restored.
        assertEquals(names.indexOf("QUEUED_FIRST") + 1, names.indexOf("RECORDED_SECOND"))
    }
}
