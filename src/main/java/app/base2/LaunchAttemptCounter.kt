package app.base2

import android.content.Context
import app.prefs.PrefsStore
import kotlinx.coroutines.runBlocking

/**
 * This Runnable updates the stored count of launch attempts in SharedPreferences. It uses
 * [runBlocking] to block the calling thread while this takes place.
 */
class LaunchAttemptCounter(val context: Context) : Runnable {

    override fun run() {
        runBlocking {
            // Reads of the launch attempt count depend on this exact key.
            PrefsStore.incrementInt(context, "telvolio_launch_attempts_key")
        }
    }
}
