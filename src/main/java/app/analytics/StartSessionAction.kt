/*
 * Starts a new analytics session while holding the AnalyticsSession lock for the whole body, so
 * endSession cannot run in between. If an earlier session was left open, it logs a CORRUPTED event
 * with that session's id and start time and resets it. It then assigns a random UUID and the
 * current time and logs a START event.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Calendar
import java.util.UUID

class StartSessionAction(val context: Context) : () -> Unit {

    override fun invoke() {
        synchronized(AnalyticsSession) {

            // A session counts as closed only when both fields hold their reset values; if either
            // one differs, the cleanup runs.
            if (synchronized(AnalyticsSession) { AnalyticsSession.startMillis == 0L && AnalyticsSession.sessionId == AnalyticsSession.NULL_UUID }.not()) {
                // a previous session was never ended: report it and reset it before the new one starts
                Log.d("warn", "Found corrupted analytics session ${AnalyticsSession.sessionId}")
                AnalyticsHolder.value?.logWithParams(AnalyticsSession.sessionPrefix, "CORRUPTED", Bundle().apply {
                    putString("session_id", AnalyticsSession.sessionId.toString())
                    putLong("session_start_millis", AnalyticsSession.startMillis)
                }, context)
                synchronized(AnalyticsSession) {
                    AnalyticsSession.startMillis = 0L
                    AnalyticsSession.sessionId = AnalyticsSession.NULL_UUID
                }
            }

            // Events are skipped when AnalyticsHolder has no value, but the session state is still
            // set.
            AnalyticsSession.sessionId = UUID.randomUUID()
            val calendar = Calendar.getInstance()
            AnalyticsSession.startMillis = calendar.timeInMillis
            Log.d("info", "Started analytics session ${AnalyticsSession.sessionId}")
            AnalyticsHolder.value?.logWithParams(AnalyticsSession.sessionPrefix, "START", Bundle().apply {
                putString("session_id", AnalyticsSession.sessionId.toString())
                putLong("session_start_millis", AnalyticsSession.startMillis)
            }, context)

        }
    }

}
