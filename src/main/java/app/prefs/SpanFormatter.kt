/*
 * Builds display text by replacing "::<char>" markers with inserted values, optionally styling the
 * inserted range with color, bold, size, scale or a click span. Every marker operation first calls
 * indexOfPlaceholder, then cuts out the three marker characters at that index and splices the
 * insertion in. The inserted range therefore runs from start.length until start.length +
 * insertion.length. The plain variants return String, and the span variants return a new
 * SpannableString or builder. colorSpan and boldAll change the builder passed in, and number
 * formatting and ellipsizing are also kept here.
 */
package app.prefs

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import androidx.annotation.ColorInt
import java.text.DecimalFormat
import java.util.regex.Pattern

object SpanFormatter {
    @JvmField val instance: SpanFormatter = this
    fun getInstance(): SpanFormatter = this


    //检查符合编码规则
    val asciiPattern = Pattern.compile("^[\\x00-\\x7F]*$")

    /**
     * Replaces the first marker for placeholder, and applies each style only when its argument
     * differs from its default: color 0, size 0 or scale 0 leave that style out. Without a marker
     * the original text comes back unstyled. Example: "Pay ::1 now" with "5€" gives "Pay 5€ now"
     * with spans on indices 4 until 6.
     */
    internal fun fillPlaceholderSpanned(
        original: String,
        insertion: String,
        @ColorInt color: Int = 0,
        bold: Boolean = false,
        size: Int = 0,
        scale: Float = 0f,
        placeholder: Char = '1',
    ): SpannableString {
        var result =
            SpannableString(original)

        val indexOfPlaceholder = indexOfPlaceholder(original, placeholder)
        if (indexOfPlaceholder >= 0 && indexOfPlaceholder < original.length) {
            val start = original.substring(0, indexOfPlaceholder)
            // A marker is two colons plus the placeholder, so the text resumes three characters
            // past the index.
            val end =
                original.substring(indexOfPlaceholder + 3)
            val sequence =
                SpannableString(start + insertion + end)

            if (color != 0) {
                sequence.setSpan(
                    ForegroundColorSpan(color),
                    start.length,
                    start.length + insertion.length,
                    0
                )
            }

            if (bold) {
                sequence.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start.length,
                    start.length + insertion.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // AbsoluteSizeSpan with an int takes pixels, while scale multiplies the surrounding
            // text size.
            if (size > 0) {
                sequence.setSpan(
                    AbsoluteSizeSpan(size),
                    start.length,
                    start.length + insertion.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            if (scale > 0f) {
                sequence.setSpan(
                    RelativeSizeSpan(scale),
                    start.length,
                    start.length + insertion.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            result = sequence
        }

        return result
    }

    /**
     * Shorthand that only bolds the text inserted at marker "::1".
     */
    internal fun fillPlaceholderSpanned(
        original: String,
        insertion: String,
    ): SpannableString {
        return fillPlaceholderSpanned(
            original,
            insertion,
            bold = true
        )
    }

    /**
     * Plain-text form of the "::1" substitution: only the first "::1" is replaced, and text
     * without one is returned unchanged.
     */
    internal fun fillPlaceholder(
        original: String,
        insertion: String,
    ): String {
        var result =
            original

        val indexOfPlaceholder = indexOfPlaceholder(original, '1')
        if (indexOfPlaceholder >= 0 && indexOfPlaceholder < original.length) {
            val start = original.substring(0, indexOfPlaceholder)
            val end =
                original.substring(indexOfPlaceholder + 3)
            result = start + insertion + end
        }

        return result
    }

    /**
     * Same substitution for any marker character; any spans on the insertion are lost, because it
     * is concatenated into a String.
     */
    internal fun fillPlaceholderAt(
        original: String,
        insertion: CharSequence,
        atChar: Char,
    ): String {
        var result =
            original

        val indexOfPlaceholder = indexOfPlaceholder(original, atChar)
        if (indexOfPlaceholder >= 0 && indexOfPlaceholder < original.length) {
            val start = original.substring(0, indexOfPlaceholder)
            val end =
                original.substring(indexOfPlaceholder + 3)
            result = start + insertion + end
        }

        return result
    }

    /**
     * Fills "::1", "::2" and so on in order, sending the i-th insertion to the marker whose
     * character is '1' plus i. Each pass rescans the whole result, so an insertion containing a
     * later marker is filled by a later pass. Example: "::1 of ::2" with ["3", "5"] gives "3 of
     * 5".
     */
    internal fun fillPlaceholders(
        original: String,
        insertions: List<CharSequence>,
    ): String {
        var result = original

        var atChar = '1'
        insertions.indices.forEach { i ->
            result =
                fillPlaceholderAt(result, insertions[i] as String, atChar)
            atChar++
        }

        return result
    }

    // Finds a "::<placeholder>" marker and returns the index of its first ':'.
    private fun indexOfPlaceholder(sequence: CharSequence, placeholder: Char): Int {
        // search counts consecutive colons up to two, and a third colon keeps it at two, so ":::1"
        // matches the last two colons and returns 1. Any other non-placeholder character resets
        // the count. Example: "Hi ::1!" returns 3.
        var search = 0
        sequence.forEachIndexed { index, char ->
            if (char == ':' && search < 2) {
                search++
            } else {
                if (char == placeholder && search == 2) return index - 2
                if (char != ':') search = 0
            }
        }
        return -1
    }

    internal fun colorSpan(
        text: SpannableStringBuilder,
        targetText: String,
        @ColorInt color: Int,
    ): SpannableStringBuilder {
        // Only the first occurrence of targetText is colored, and targetText must occur in text;
        // the builder passed in is changed and returned.
        val start = text.indexOf(targetText)
        val end = start + targetText.length
        text.setSpan(
            ForegroundColorSpan(color),
            start,
            end,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return text
    }

    internal fun insertSpan(
        sequence: SpannableStringBuilder,
        insertion: String,
        span: ClickableSpan? = null,
        @ColorInt color: Int = 0,
        bold: Boolean = false,
        atChar: Char = '1',
    ): SpannableStringBuilder {
        // Builds a new builder instead of editing sequence, so the text around the marker keeps
        // its spans and the new styles cover only the inserted range. Without a marker a copy of
        // sequence is returned.
        val placeholder = indexOfPlaceholder(sequence, atChar)
        return if (
            placeholder >= 0 &&
            placeholder < sequence.length
        ) {
            val start = sequence.subSequence(0, placeholder)
            val end = sequence.subSequence(
                placeholder + 3, sequence.length
            )
            val result =
                SpannableStringBuilder(start).apply {
                    append(insertion)
                    append(end)
                }
            val resultStart = start.length
            val resultEnd = start.length + insertion.length

            // Exclusive at both ends, so text later inserted right beside the insertion does not
            // become clickable or bold.
            if (span != null) {
                result.setSpan(
                    span,
                    resultStart,
                    resultEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (color != 0) {
                result.setSpan(
                    ForegroundColorSpan(color),
                    resultStart,
                    resultEnd,
                    0
                )
            }

            if (bold) {
                result.setSpan(
                    StyleSpan(Typeface.BOLD),
                    resultStart,
                    resultEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            result
        } else
            SpannableStringBuilder(sequence)
    }

    /**
     * Keeps at most two decimals, drops trailing zeros and adds no grouping, using the default
     * locale's separator: 3.14159 gives "3.14", and 2.0 gives "2".
     */
    fun formatNumber(number: Number): String {
        return DecimalFormat("#.##").format(number)
    }

    /**
     * First cuts the text to maxStringLength characters plus "...". It then keeps at most maxLines
     * lines, rejoined with "\n", and appends "..." to the last kept line. Example: "a\r\nb\nc"
     * with maxLines 2 gives "a\nb...". Through maxOf, a maxLines of 0 or less still keeps the
     * first line.
     */
    fun ellipsize(providedString: String, maxStringLength: Int, maxLines: Int): String {
        var s = providedString
        s = if (s.length > maxStringLength) s.substring(0, maxStringLength) + "..." else s
        val split = s.split(Regex("\r\n|\r|\n")).toTypedArray()
        s = if (split.size > maxLines) {
            val builder = StringBuilder()
            for (i in 0 until maxLines - 1) {
                builder.append(split[i]).append("\n")
            }
            builder.toString() + split[maxOf(maxLines - 1, 0)] + "..."
        } else {
            s
        }
        return s
    }


    internal fun linkify(
        sequence: CharSequence,
        targetText: String,
        span: ClickableSpan,
        @ColorInt color: Int?,
    ): SpannableString {
        // Only the first occurrence of targetText gets the click span and the optional color, and
        // targetText must be present. The result is a new SpannableString, and sequence itself is
        // left unchanged.
        val start = sequence.indexOf(targetText)
        val end = start + targetText.length

        val result = SpannableString(sequence).apply {
            setSpan(
                span, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            if (color != null) {
                setSpan(
                    ForegroundColorSpan(color), start, end,
                    0
                )
            }
        }

        return result
    }

    internal fun boldAll(
        text: SpannableStringBuilder,
        targetText: List<String>,
    ): SpannableStringBuilder {
        // Each target is bolded at its first occurrence only; targets not found are skipped, and
        // the builder is modified in place.
        targetText.forEach { target ->
            val start = text.indexOf(target)
            if (start != -1)
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + target.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
        }

        return text
    }
}
