package app.base2

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.text.method.LinkMovementMethod
import app.prefs.PrefsStore

/**
 * Prompts the user to disable power saver mode while it is on. This dialog is not cancelable.
 *
 * - On positive the power saver settings will be opened.
 * - On negative the current time is stored, so the dialog does not appear again for a day.
 */
class PowerSaverDialog(context: Context, viewModel: PowerSaverDialogModel) : OptionsDialog(
    context,
    "POWER_SAVER",
    viewModel.title,
    viewModel.buildMessageSpannable(),
    viewModel.positiveText,
    viewModel.negativeText,
    positiveCallback = {
        viewModel.openBatterySettings()
    },
    negativeCallback = {
        PrefsStore.putLong(
            context,
            "power_saver_time_key",
            System.currentTimeMillis()
        )
    }
) {
    /**
     * The dialog should only show if power saver mode is on, and more than 24 hours have passed
     * since the stored power saver time.
     */
    override fun show(): Boolean {
        val now: Long = System.currentTimeMillis()

        // This is false below Lollipop or when no PowerManager is returned, so the dialog never
        // shows there.
        val isPowerSaveMode: Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (context.getSystemService(
                Context.POWER_SERVICE
            ) as PowerManager?)?.isPowerSaveMode ?: false

        // Compared against 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in Int. Only the
        // negative button stores a time, so after the positive button the dialog can show again.
        val timeSinceLastDialogSeen: Long =
            now - PrefsStore.getLong(context, "power_saver_time_key")

        // Only show the dialog if power saver is on, and it was not declined in the last 24 hours.
        return if (isPowerSaveMode && timeSinceLastDialogSeen > 1000 * 60 * 60 * 24) {
            super.show()
        } else {
            // Returning false tells the caller that the dialog was skipped.
            false
        }
    }

    init {
        // Without this, taps on the ClickableSpan in the message do nothing.
        messageView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun isCancelable(): Boolean {
        return false
    }
}
