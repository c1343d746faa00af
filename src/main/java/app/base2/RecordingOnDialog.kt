/*
 * Asks whether to stop time tracking. The positive action stops TimeService and stores a flag to
 * show the tracking off banner. When the dialog is hosted in MainActivity, it also makes that
 * banner visible at once. The message is the formatted string resource with the host app name
 * filled in.
 */
package app.base2

import android.app.Activity
import android.content.Intent
import android.view.View
import app.prefs.PrefsStore
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.main.MainActivityViewPager
import com.brinetia.telvolio.mixlist.topbar.TrackingOffBanner
import com.brinetia.timetracking.services.TimeService

/**
 * Dialog shown while time tracking is on. On positive, time tracking is stopped and the tracking
 * off banner is shown.
 */
class RecordingOnDialog (
    activity: Activity
) : OptionsDialog(
    activity,
    "RECORDING_ON",
    activity.getString(R.string.telvolio_recording_on_dialog_title),
    String.format(activity.getString(R.string.telvolio_recording_on_dialog_message), TelvoLio.getHostAppName(activity)),
    activity.getString(R.string.telvolio_recording_on_dialog_positive),
    activity.getString(R.string.telvolio_recording_on_dialog_negative),
    positiveCallback = {
        activity.stopService(Intent(activity, TimeService::class.java))
        PrefsStore.putBoolean(activity, "show_time_tracking_banner", true)
        if (activity is MainActivity) {
            // Reaches the banner through the view pager's mixlist fragment; the !! throws if that
            // fragment has no view yet.
            activity.findViewById<MainActivityViewPager>(R.id.telvolioMainViewpager)
                .mixlistFragment.view!!
                .findViewById<TrackingOffBanner>(R.id.telvolio_mixlist_tracking_off_banner)
                .visibility = View.VISIBLE
        }
    }
)
