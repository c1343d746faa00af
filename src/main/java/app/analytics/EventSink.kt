/*
 * Contract for an analytics destination that has a name and an enabled flag, builds bundles and
 * logs events.
 */
package app.analytics

import android.content.Context
import android.os.Bundle

interface EventSink {

    val sinkName: String

    fun buildBundle(context: Context): Bundle

    fun logEvent(context: Context, name: String, bundle: Bundle, isSessionEvent: Boolean, sessionId: String)

    val isEnabled: Boolean

}
