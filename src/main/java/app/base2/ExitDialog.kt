/*
 * An exit confirmation built on OptionsDialog with the exit strings. Its positive callback logs
 * BACK_PRESS_CLOSE and then calls the activity's exit.
 */
package app.base2

import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity

internal class ExitDialog(activity: MainActivity) : OptionsDialog(activity, "EXIT",
    title = activity.getString(R.string.telvolio_exit_dialog_title),
    message = activity.getString(R.string.telvolio_exit_dialog_message),
    positiveText = activity.getString(R.string.telvolio_exit_dialog_positive),
    negativeText = activity.getString(R.string.telvolio_exit_dialog_negative),
    positiveCallback = {
        activity.logEvent("BACK_PRESS_CLOSE")
        activity.exit()
    }
)
