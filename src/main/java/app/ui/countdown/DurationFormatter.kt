/*
 * Turns a remaining millisecond count into display text. A day or more becomes a day count inside
 * a string resource; anything less becomes a zero-padded hours:minutes:seconds clock.
 */
package app.ui.countdown

import android.content.Context
import app.prefs.SpanFormatter
import com.brinetia.telvolio.R
import java.util.concurrent.TimeUnit

object DurationFormatter {

    fun formatRemaining(
        context: Context,
        millisUntilFinished: Long,
        showDays: Boolean
    ): String = if (millisUntilFinished <= 0) {
        "00:00:00"
    } else {
        if (millisUntilFinished >= TimeUnit.DAYS.toMillis(1)) {
            val str = context.getString(
                if (showDays) R.string.telvolio_duration_days else R.string.telvolio_how_many_days
            )
            // The day count is rounded up by adding one. For example, 1.5 days (129,600,000 ms)
            // gives toDays 1, which is shown as "2", and exactly one day also shows "2".
            val amountOfDays = (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) + 1).toString()
            SpanFormatter.fillPlaceholder(str, amountOfDays)
        } else {
            val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                )
            // Minutes and seconds each drop the larger whole units. For example, 3,725,000 ms
            // gives 62 minutes minus 60, which is 2, and 3725 seconds minus 3720, which is 5, so
            // the text is "01:02:05".
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                )
            "${if (hours >= 10) "$hours" else "0$hours"}:" +
                "${if (minutes >= 10) "$minutes" else "0$minutes"}:" +
                "${if (seconds >= 10) "$seconds" else "0$seconds"}"
        }
    }

}
