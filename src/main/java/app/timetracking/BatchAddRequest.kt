/*
 * Sends the apps string and bid to the batch-add endpoint. A mistTime of 0 becomes null, so
 * Retrofit leaves the mt field out.
 */
package app.timetracking

import com.brinetia.timetracking.io.TimeTrackingApi
import okhttp3.ResponseBody

class BatchAddRequest(
    private val api: TimeTrackingApi,
    private val apps: String,
    private val bid: String,
    private val mistTime: Long
) {
    suspend fun send(): ResponseBody? {
        return api.service()
            .batchAddApps(apps, bid, if (mistTime != 0L) mistTime else null)
    }
}
