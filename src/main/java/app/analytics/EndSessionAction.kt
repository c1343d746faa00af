/*
 * Callable action that ends the current analytics session using the given context.
 */
package app.analytics

import android.content.Context

class EndSessionAction(val context: Context) : () -> Unit {

    override fun invoke() {
        AnalyticsSession.endSession(context)
    }

}
