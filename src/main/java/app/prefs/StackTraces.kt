/*
 * Formats through Log.getStackTraceString, so the text includes the chain of causes.
 */
package app.prefs

import android.util.Log

/**
 * A throwable's stack trace as text, for analytics events.
 */
object StackTraces {
    fun toStackTraceString(throwable: Throwable): String = Log.getStackTraceString(throwable)
}
