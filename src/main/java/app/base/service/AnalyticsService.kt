/*
 * Base service that stamps the time of each start command and logs a start event, then on
 * destruction logs the milliseconds since the latest start. Both events are tagged with the
 * concrete subclass's simple name. It always returns START_STICKY and returns no binder.
 */
package app.base.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.analytics.AnalyticsHolder

/**
 * a class for a service that logs startup and destruction performance to analytics
 */
abstract class AnalyticsService: Service() {

    private var startTime = 0L

    override fun onDestroy() {
        super.onDestroy()
        // If onStartCommand never ran, startTime is still 0 and this is the raw current epoch
        // time.
        val time = System.currentTimeMillis() - startTime
        Bundle().apply {
            putString("TIME_TO_DESTROY", "${time}")
            AnalyticsHolder.analytics?.logWithParams(this@AnalyticsService.javaClass.simpleName, "_DESTROY", this, this@AnalyticsService)
        }
    }

    open override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startTime = System.currentTimeMillis()
        AnalyticsHolder.analytics?.logTagged(javaClass.simpleName, "_START", this)
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
       return null
    }


}
