/*
 * Checks formatRemaining. Spans under a day become zero-padded hours, minutes and seconds; longer
 * spans become a count of days.
 */
package app.ui.countdown

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DurationFormatterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun underADayShowsPaddedClockTimeAndLongerShowsDaysRoundedUp() {
        assertEquals("00:00:00", DurationFormatter.formatRemaining(context, 0, true))
        // 3,725,000 ms is 3,725 s, which is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", DurationFormatter.formatRemaining(context, 3_725_000, true))
        // 27 hours is 1.125 days and is shown as 2 days, so the count rounds up.
        assertEquals("2 days", DurationFormatter.formatRemaining(context, 27 * 3_600_000L, true))
    }
}
