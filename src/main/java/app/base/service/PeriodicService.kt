/*
 * Service that runs a callback repeatedly on a java.util.Timer through CallbackTask, which reads
 * callback afresh on every tick so it can be swapped while running. The first start command
 * schedules it at the current period, starting immediately, and destruction cancels both task and
 * timer.
 */
package app.base.service

import android.content.Intent
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * a class for a service that executes the callback repeatedly with the variable period
 */
abstract class PeriodicService: AnalyticsService() {
    @JvmField
    var period = 500L
    @JvmField
    var callback: (() -> Unit)? = null
    private var task: TimerTask? = null
    private var timer: Timer? = null

    fun setCallback(callback: (()-> Unit)?){
        this.callback = callback
    }

    /**
     * Only the next scheduling uses this value; an already scheduled task keeps its rate.
     */
    fun setPeriod(period: Long){
        this.period = period
    }

    override fun onDestroy() {
        super.onDestroy()
        task?.cancel()
        task = null
        timer?.cancel()
        timer = null
    }

    open override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Later start commands return here, so at most one timer is ever created.
        if (timer != null) return START_STICKY
        task?.cancel()
        Timer().also {timer ->
            val newTask = CallbackTask(this)
            task = newTask
            timer.scheduleAtFixedRate(newTask, Date(), period)
            this.timer = timer
        }
       return START_STICKY
    }

    fun reschedule(period: Long) {
        this.period = period
        task?.cancel()
        val newTask = CallbackTask(this)
        task = newTask
        timer?.scheduleAtFixedRate(newTask, Date(), period)
    }

}
