/*
 * Posts today's accumulated play time for the tracker's pid to the install/addtime endpoint.
 */
package app.timetracking

import app.session.SyroRenTracker
import com.brinetia.timetracking.io.TimeTrackingApi
import okhttp3.ResponseBody

class AddTimeRequest(
    private val api: TimeTrackingApi,
    private val session: SyroRenTracker,
    private val bid: String,
    private val timeZone: Int,
    private val plugged: Int,
    private val fraudFlag: Boolean,
    private val campaignId: String
) {
    /**
     * todayPlayTime is read at send time, so a day change zeroes it first. The ft field is 1 when
     * flagged, and null otherwise, which Retrofit omits. campaignId is passed as given.
     */
    suspend fun send(): ResponseBody? {
        return api.service().installAddTime(
            session.pid,
            bid,
            timeZone,
            session.todayPlayTime,
            plugged,
            if (fraudFlag) 1 else null,
            if (campaignId.isNotEmpty()) campaignId else ""
        )
    }
}
