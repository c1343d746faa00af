/*
 * Handles a click on the tracking-off banner by logging an event and then opening
 * RecordingOffDialog. The dialog's callback hides the banner with GONE.
 */
package app.rewards.ledger

import android.content.Context
import android.view.View
import app.base2.RecordingOffDialog
import app.util.logEvent
import com.brinetia.telvolio.mixlist.topbar.TrackingOffBanner

class TrackingOffBannerClickListener(
    private val banner: TrackingOffBanner,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View) {
        context.logEvent("TIME_SERVICE_STICKY_NOTIFICATION_OFF_BANNER")
        RecordingOffDialog(context) { banner.visibility = View.GONE }.show()
    }
}
