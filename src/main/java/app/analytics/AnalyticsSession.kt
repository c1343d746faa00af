/*
 * Holds the shared analytics session id and start time, guarded by locking on this object.
 * endSession logs an END event with the id and both timestamps, then resets the fields to 0 and
 * NULL_UUID, the pair StartSessionAction reads as no open session.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Calendar
import java.util.UUID

object AnalyticsSession {

    val NULL_UUID = UUID(0L, 0L)

    var startMillis = 0L
    var sessionId = NULL_UUID
    var sessionPrefix = "ANALYTICS_SESSION_"

    /**
     * Returns the end time in milliseconds; the END event is skipped when AnalyticsHolder has no
     * value, but the reset still happens.
     */
    fun endSession(context: Context): Long {
        val endTime = synchronized(this) {
            val calendar = Calendar.getInstance()
            val millis = calendar.timeInMillis
            Log.d("info", "Ended analytics session $sessionId")
            AnalyticsHolder.value?.logWithParams(sessionPrefix, "END", Bundle().apply {
                putString("session_id", sessionId.toString())
                putLong("session_start_millis", startMillis)
                putLong("session_end_millis", millis)
            }, context)
            synchronized(this) {
                startMillis = 0L
                sessionId = NULL_UUID
            }
            millis
        }
        return endTime
    }

}
