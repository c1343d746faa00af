/*
 * Records a named play span as elapsed-realtime timestamps and reports its length. While endTime
 * is still unset, the length is measured up to the current clock.
 */
package app.session

import android.os.SystemClock

class PlaySession(val name: String) {
    var startTime: Long = SystemClock.elapsedRealtime()
    var endTime: Long = 0

    // A copy constructor that copies state
    constructor(playSession: PlaySession) : this(playSession.name) {
        startTime = playSession.startTime
        endTime = playSession.endTime
    }

    val duration: Long
        get() {
            var end = endTime
            // An endTime of 0 marks an open session. For example, with start 1000 and the clock at
            // 4000, the duration is 3000.
            if (end == 0L) {
                end = SystemClock.elapsedRealtime()
                return end - startTime
            }
            return end - startTime
        }
}
