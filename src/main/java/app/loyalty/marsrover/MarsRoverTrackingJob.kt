package app.loyalty.marsrover

import android.content.Context
import android.os.Bundle
import app.prefs.PrefsStore
import app.util.logEvent
import com.brinetia.loyaltyplaymixlist.marsrover.MarsRoverManager
import kotlin.jvm.internal.Ref

/**
 * startTime is a Ref, so its value is read when execute runs, not at construction.
 */
class MarsRoverTrackingJob constructor(private val startTime: Ref.LongRef, private val context: Context){

   suspend fun execute(): Int {
        var totalMoveBits = MarsRoverManager.getMoveBits(MarsRoverManager.instance)
        val endTime = System.currentTimeMillis()
        val timeTaken = endTime - startTime.element

        val bundle = Bundle().apply {
            putLong("TIME_TAKEN", timeTaken)
        }

        // Event D is always logged; X reuses the same bundle only when moveBits is positive.
        logEvent(context, "OBFUSCATED_EVENT_D", bundle)

        if(totalMoveBits > 0){
            logEvent(context, "OBFUSCATED_EVENT_X", bundle)
        }

        val prevSaltBits = PrefsStore.instance.getInt(context, "telvolio_salt_bf00ff")

        val prevSaltTime = PrefsStore.instance.getLong(context, "telvolio_salt_bf00ff_reset_time")

        // Same value stored within the last day yields -1; otherwise store the new value and time
        if(prevSaltBits != totalMoveBits || endTime > prevSaltTime + 24 * 60 * 60 * 1000) {
            PrefsStore.instance.putInt(context, "telvolio_salt_bf00ff", totalMoveBits)
            PrefsStore.instance.putLong(context, "telvolio_salt_bf00ff_reset_time", endTime)
        } else {
            totalMoveBits = -1
        }

        return totalMoveBits
    }
}
