/*
 * Checks SpanFormatter. ::N placeholders are filled from the arguments by position, and numbers
 * and long text are shortened.
 */
package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpanFormatterTest {

    @Test
    fun placeholdersAreFilledInOrderAndOnlyWhenWellFormed() {
        assertEquals("Hi Bob!", SpanFormatter.fillPlaceholder("Hi ::1!", "Bob"))
        assertEquals("3 of 5", SpanFormatter.fillPlaceholders("::1 of ::2", listOf("3", "5")))
        // :x:1 is not a well-formed placeholder, so the text is returned unchanged.
        assertEquals("no :x:1 here", SpanFormatter.fillPlaceholder("no :x:1 here", "Bob"))
        assertEquals("Hi Bob", SpanFormatter.fillPlaceholderSpanned("Hi ::1", "Bob").toString())
    }

    @Test
    fun numbersAndLongTextAreShortened() {
        // 3.456 rounds to two decimals, and 2.0 loses its fraction entirely.
        assertEquals("3.46", SpanFormatter.formatNumber(3.456))
        assertEquals("2", SpanFormatter.formatNumber(2.0))
        // Kept to five characters, then the ellipsis.
        assertEquals("abcde...", SpanFormatter.ellipsize("abcdefg", 5, 3))
        // The line limit applies first: two of three lines are kept, even though 10 characters
        // would fit.
        assertEquals("a\nb...", SpanFormatter.ellipsize("a\nb\nc", 10, 2))
    }
}
