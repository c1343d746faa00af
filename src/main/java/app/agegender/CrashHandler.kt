/*
 * Reports an uncaught exception once, then hands it on to the default handler that was present
 * when the class loaded. Each instance pushes itself onto a shared stack that starts out holding
 * that default handler.
 */
package app.agegender

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.KinesisLogger.SubmitAllTask
import app.prefs.StackTraces
import app.util.logEvent
import com.brinetia.timetracking.services.TimeService
import java.util.ArrayDeque

class CrashHandler(internal val context: Context) : Thread.UncaughtExceptionHandler {
    private var handling = false

    init {
        handlers.push(this)
    }

    /**
     * The flag stops a second exception in the same handler from reporting again. The finally
     * block still stops the time service and calls the default handler even when reporting throws.
     */
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        try {
            if (handling) return
            handling = true

            reportCrash(context, exception)
        } finally {
            context.stopService(Intent(context, TimeService::class.java))

            defaultHandler?.uncaughtException(thread, exception)
        }
    }

    companion object {
        private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        internal val handlers = ArrayDeque<Thread.UncaughtExceptionHandler?>(listOf(defaultHandler))

        fun reportCrash(context: Context, throwable: Throwable) {
            val eventBundle = Bundle()
            eventBundle.putString("stack_trace", StackTraces.toStackTraceString(throwable))
            context.logEvent("UNHANDLED_EXCEPTION", eventBundle)

            // get() blocks the crashing thread until the submit task finishes, so queued events
            // are sent before the process goes down.
            SubmitAllTask().execute().get()
        }
    }
}
