/*
 * Reads the manager's current move bits, logs the milliseconds elapsed since startTime as
 * analytics events, and compares the bits with the last value saved in PrefsStore. The saved value
 * and its timestamp are state shared across runs. A new value, or the same value after the
 * cooldown, is saved and returned, while a repeat inside the cooldown returns -1.
 */
package app.loyalty.marsrover

import android.content.Context
import android.os.Bundle
import app.prefs.PrefsStore
import app.util.logEvent
import com.brinetia.loyaltyplaymixlist.marsrover.MarsRoverManager

class MarsRoverTrackingJob constructor(private val startTime: Long, private val context: Context){

   suspend fun execute(): Int {
        var totalMoveBits = MarsRoverManager.getMoveBits(MarsRoverManager.instance)
        val endTime = System.currentTimeMillis()
        val timeTaken = endTime - startTime

        // One bundle holding the elapsed time is shared by both events.
        val bundle = Bundle().apply {
            putLong("TIME_TAKEN", timeTaken)
        }

        logEvent(context, "OBFUSCATED_EVENT_D", bundle)

        // The second event is logged only when the bit value is positive.
        if(totalMoveBits > 0){
            logEvent(context, "OBFUSCATED_EVENT_X", bundle)
        }

        val prevSaltBits = PrefsStore.instance.getInt(context, "telvolio_salt_bf00ff")

        val prevSaltTime = PrefsStore.instance.getLong(context, "telvolio_salt_bf00ff_reset_time")

        // Same value stored within the last day yields -1; otherwise store the new value and time
        if(prevSaltBits != totalMoveBits || endTime > prevSaltTime + MarsRoverManager.ROOT_CHECK_COOLDOWN) {
            PrefsStore.instance.putInt(context, "telvolio_salt_bf00ff", totalMoveBits)
            PrefsStore.instance.putLong(context, "telvolio_salt_bf00ff_reset_time", endTime)
        } else {
            // Example: 6 was saved at time T and 6 comes again before T plus the cooldown, so the
            // caller gets -1 and T is not refreshed.
            totalMoveBits = -1
        }

        return totalMoveBits
    }
}
