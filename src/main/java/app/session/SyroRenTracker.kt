/*
 * Accumulates the milliseconds of finished play sessions for the current day. The total restarts
 * whenever the day of year in the calendar differs from today's, and every check moves the
 * calendar to now.
 */
package app.session

import java.util.Calendar
import java.util.Date

class SyroRenTracker(val pid: String) {
    private val calendar: Calendar =
        Calendar.getInstance().also { cal -> cal.setTime(Date()) }
    private var todayMillis: Long = 0

    /**
     * Open sessions, with endTime 0, are ignored. On a new day the total restarts at this
     * session's duration instead of adding to it.
     */
    fun addSession(playSession: PlaySession) {
        if (playSession.endTime == 0L) {
            return
        }
        if (isSameDay) {
            todayMillis += playSession.duration
        } else {
            todayMillis = playSession.duration
        }
    }

    // Compares the stored day of year with today's and moves the calendar to now
    val isSameDay: Boolean
        get() {
            val savedDay = calendar[Calendar.DAY_OF_YEAR]
            calendar.setTime(Date())
            val currentDay = calendar[Calendar.DAY_OF_YEAR]
            return savedDay == currentDay
        }

    /**
     * Reading this also advances the stored day, so the reset happens at most once per day change.
     */
    val todayPlayTime: Long
        get() {
            if (!isSameDay) {
                todayMillis = 0
            }
            return todayMillis
        }
}
