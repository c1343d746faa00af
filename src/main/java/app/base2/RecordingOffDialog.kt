package app.base2

import android.content.Context
import app.installs.GameHolderRegistry
import com.brinetia.telvolio.R

/**
 * Dialog to request turning off time tracking.
 */
class RecordingOffDialog(
    context: Context,
    positiveCallback: () -> Unit
) : OptionsDialog(
    context,
    "RECORDING_OFF",
    context.getString(R.string.telvolio_recording_off_dialog_title),
    context.getString(R.string.telvolio_recording_off_dialog_message),
    context.getString(R.string.telvolio_recording_off_dialog_positive),
    context.getString(R.string.telvolio_generic_cancel),
    positiveCallback = {
        GameHolderRegistry.timePlay?.setTrackingEnabled(context, false, "")
        positiveCallback()
    }
)
