/*
 * Passes its context and key to PrefsStore.removeKey when run.
 */
package app.prefs

import android.content.Context

internal class LoadJob 
    (private val context: Context, private val key: String) {

    internal
    suspend fun run() {
        PrefsStore.removeKey(context, key)
    }
}
