/*
 * Exposes one shared holder for the nullable time-tracking API through its companion instance.
 */
package app.timetracking

import app.core.ValueHolder
import com.brinetia.timetracking.io.TimeTrackingApi

class TimeTrackingProvider : ValueHolder<TimeTrackingApi?>() {
    companion object {
        @JvmField
        val instance = TimeTrackingProvider()
    }
}
