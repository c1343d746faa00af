/*
 * A no-argument function object that, each time it is invoked, passes its Context to
 * ImpressionTracker.instance.track.
 */
package app.loyalty.impressions

import android.content.Context
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionTracker

class ImpressionTrackAction(private val context: Context): () -> Unit {
    override fun invoke() {
        ImpressionTracker.instance.track(context)
    }
}
