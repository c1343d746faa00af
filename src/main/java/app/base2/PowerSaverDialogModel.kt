/*
 * Gathers the power saver dialog's strings and its two actions: building a message with a
 * clickable part, and opening the system battery saver settings. Both the clickable span and
 * PowerSaverDialog's positive button end in openBatterySettings, which logs whether the launch
 * worked.
 */
package app.base2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.prefs.SpanFormatter
import app.util.logEvent
import com.brinetia.telvolio.R

/**
 * A single place for all of the UI related information for the Power Saver Mode dialog.
 */
class PowerSaverDialogModel(val context: Context) {

    val title: String = context.getString(R.string.telvolio_power_saver_dialog_title)

    val positiveText: String = context.getString(R.string.telvolio_power_saver_dialog_positive)

    val negativeText: String = context.getString(R.string.telvolio_power_saver_dialog_negative)

    fun buildMessageSpannable(): SpannableString {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                openBatterySettings()
            }
        }
        val message = context.getString(R.string.telvolio_power_saver_dialog_message)
        // The title text is the part of the message made clickable, so the message string is
        // expected to contain it.
        val spanText = context.getString(R.string.telvolio_power_saver_dialog_title)
        val highlightColor =
            ContextCompat.getColor(context, R.color.telvolio_darkButton)
        return SpanFormatter.linkify(message, spanText, clickableSpan, highlightColor)
    }

    fun openBatterySettings() {
        // Below API 22 the battery saver settings action is not available, so the method returns
        // without opening or logging anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return
        try {
            val intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
            context.startActivity(intent)
            context.logEvent("POWER_SAVER_SETTINGS")
        } catch (exception: Exception) {
            context.logEvent(
                "POWER_SAVER_SETTINGS_OPEN_ERROR"
            )
        }
    }

    companion object
}
