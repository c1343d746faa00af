/*
 * Timer task that calls its owner's current callback on each run, printing and logging any
 * throwable with the owner as context so the timer thread keeps running.
 */
package app.base.service

import android.os.Bundle
import app.analytics.AnalyticsHolder
import java.util.TimerTask

class CallbackTask(private val owner: PeriodicService): TimerTask() {
    override fun run() {
        try {
            owner.callback?.let { it() }
        } catch (e: Throwable) {
            e.printStackTrace()
            Bundle().apply {
                putString("EXCEPTION", e.toString())
                AnalyticsHolder.analytics?.logWithParams(this@CallbackTask.javaClass.simpleName, "_CATCH", this, owner)
            }
        }
    }
}
