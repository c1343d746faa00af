/*
 * Posts a game-launch event with time zone, pid, bid and plug state. The time field is always sent
 * as the constant 1.
 */
package app.timetracking

import com.brinetia.timetracking.io.TimeTrackingApi
import okhttp3.ResponseBody

class GameLaunchRequest(
    private val api: TimeTrackingApi,
    private val timeZone: Int,
    private val pid: String,
    private val userBid: String,
    private val plugged: Int
) {
    suspend fun send(): ResponseBody? {
        return api.service().gameLaunch(timeZone, 1, pid, userBid, plugged)
    }
}
