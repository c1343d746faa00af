/*
 * Runs a countdown and, on every tick, rewrites a TextView using originalText with its placeholder
 * filled by the remaining time from DurationFormatter. The time can be shown in the accent color
 * and in bold. onFinished, if given, runs once when the timer ends.
 */
package app.ui.countdown

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import app.prefs.SpanFormatter
import com.brinetia.telvolio.TelvoLio

class CountdownTextTimer(
    private val originalText: String,
    private val context: Context,
    private val showDays: Boolean,
    private val shouldUseAccent: Boolean,
    private val bold: Boolean,
    private val textView: TextView,
    private val onFinished: (() -> Unit)?,
    totalMillis: Long,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val remainingCountdown = DurationFormatter.formatRemaining(context, millisUntilFinished, showDays)
        // When no accent is wanted, 0 is passed as the color.
        val accentColor = if (shouldUseAccent) TelvoLio.colors.accent else 0
        textView.text = SpanFormatter.fillPlaceholderSpanned(originalText, remainingCountdown, accentColor, bold)
    }

    override fun onFinish() {
        onFinished?.invoke()
    }

}
