/*
 * Extends AppCompatTextView with helpers that put bold or coloured spans, inline images and a logo
 * into its text. A spannable copy of the text is refreshed on every setText call. The bold and
 * colour helpers format that copy through SpanFormatter and pass the result back through setText.
 * The image and logo helpers instead build a new builder from the text currently shown and swap
 * marker characters for zero-width spaces carrying drawables sized to the text size. Each
 * constructor then reads the auto-size and weight attributes.
 */
package com.brinetia.telvolio.views.text

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import ui.drawing.WeakDrawableSpan
import app.prefs.SpanFormatter
import com.brinetia.telvolio.R
import kotlin.math.roundToInt

/**
 * This class is a wrapper for the regular Android TextView (android.widget.TextView) that propagates
 * very common operations like building a string that contains images or giving some parts of the string
 * heavier weights (bold for example) or colours.
 */
open class TelvoLioTextView : AppCompatTextView {

    var textWeight: Int = 0
        set(value) {
            field = value
            // Only Typeface.BOLD changes the typeface; any other value is stored without touching
            // the current typeface.
            if (value == Typeface.BOLD) setTypeface(typeface, Typeface.BOLD)
        }

    private var autoSizeTo = 0

    /**
     * Property initializers run after the superclass constructor, so textSize and paint already
     * reflect the size the superclass applied; the offset is the extra line height above the text
     * size.
     */
    private val fontSpacingOffset: Float = paint.fontSpacing - textSize
    /**
     * The superclass constructor may already call the overridden setText, so this initializer
     * copies whatever text it set.
     */
    private var spannableText: SpannableStringBuilder = SpannableStringBuilder(text)
    /**
     * Computed once at construction, so a later text size change does not update it.
     */
    val textSizeNoPadding: Int = (textSize - fontSpacingOffset).toInt()

    constructor(context: Context) : super(context) {
        readAttributes(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // Bold and color calls format this copy and pass it back through setText, so their spans
        // add up across calls. A null text, which clears the view, gives an empty copy.
        spannableText = SpannableStringBuilder(text ?: "")
    }

    /**
     * Formats the stored copy, so bold parts add to spans from earlier calls, including images set
     * through setImages or setLogo.
     */
    fun setBoldParts(boldParts: List<String>) = SpanFormatter.instance.boldAll(spannableText, boldParts).run { setText(this) }

    fun setColoredText(target: String, @ColorInt color: Int) = SpanFormatter.instance.colorSpan(spannableText, target, color).run { setText(this) }

    /**
     * Pairs images and placeholders by index, so placeholders needs at least as many entries as
     * imageList; returns this for chaining.
     */
    fun setImages(imageList: List<Drawable>, placeholders: List<String>): TelvoLioTextView {
        val sizeList = mutableListOf<Int>()
        val heightList = mutableListOf<Int>()

        imageList.forEach {
            val measurement = measureDrawable(it, textSize)
            sizeList.add(measurement.first)
            heightList.add(measurement.second)
        }

        val spanStringBuilder = SpannableStringBuilder(this.text)
        for (index in imageList.indices) {
            val placeholder = placeholders[index]
            val drawable = imageList[index]
            val width = sizeList[index]
            val height = heightList[index]

            // Every occurrence of the placeholder is replaced by a zero-width space carrying the image
            var position = TextUtils.indexOf(spanStringBuilder, placeholder)
            while (position != -1) {
                // One drawable instance is shared by every occurrence of its placeholder, each
                // using the same bounds.
                drawable.setBounds(0, 0, width, height)
                val span = WeakDrawableSpan(drawable)
                spanStringBuilder.replace(position, position + placeholder.length, "\u200b")
                spanStringBuilder.setSpan(span, position, position + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                position = TextUtils.indexOf(spanStringBuilder, placeholder)
            }
        }
        setText(spanStringBuilder)

        return this
    }

    fun setLogo(logo: Drawable?) : TelvoLioTextView {

        logo?.let {
            val iconMeasure = measureDrawable(logo, textSize)
            val iconWidth = iconMeasure.first
            val iconHeight = iconMeasure.second

            val currentText = this.text
            val lineHeight = lineHeight
            val offset = fontSpacingOffset.toInt()
            val spanStringBuilder = SpannableStringBuilder(currentText)

            // Three consecutive (regular or non-breaking) spaces mark the logo's place; the middle one is replaced
            var position = -1
            var spaceCount = 0
            for (index in 0 until currentText.length) {
                val character = currentText[index]
                if (character != ' ' && character != '\u00a0') {
                    spaceCount = 0
                } else {
                    spaceCount++
                    if (spaceCount == 3) {
                        // For "a   b" the spaces sit at indices 1, 2 and 3; the count reaches 3 at
                        // index 3, so position 2 is the middle space.
                        position = index - 1
                        break
                    }
                }
            }

            if (position >= 0) {
                // The top edge is offset by the line height. For example, with lineHeight 50 and
                // iconHeight 42 the bounds run from 9 to 42, and the width is narrowed by the font
                // spacing offset.
                logo.setBounds(0, lineHeight - iconHeight + 1, iconWidth - offset, iconHeight)
                val span = ImageSpan(logo, ImageSpan.ALIGN_BASELINE)
                spanStringBuilder.replace(position, position + 1, "\u200b")
                spanStringBuilder.setSpan(span, position, position + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Called even when no marker is found, which resets the text to a copy of itself.
            setText(spanStringBuilder)
            return this
        }

        return this

    }

    private fun readAttributes(context: Context, attributeSet: AttributeSet? = null) {

        val attrsArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.TelvoLioTextView, 0, 0)

        try {
            // The dimension is rounded to pixels; the default 0 leaves auto-sizing off.
            autoSizeTo = attrsArray.getDimension(R.styleable.TelvoLioTextView_telvolioAutoSizeTo, 0.0f).roundToInt()
            textWeight = attrsArray.getInt(R.styleable.TelvoLioTextView_telvolioTextWeight, this.textWeight)
        } finally {
            attrsArray.recycle()
        }

        if (autoSizeTo > 0) {
            // Text shrinks from the current size down to autoSizeTo in 1px steps; with autoSizeTo
            // 10 and textSize 42, sizes range over 10..42 px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                autoSizeTo,
                textSize.toInt(),
                1, // Step Granularity
                TypedValue.COMPLEX_UNIT_PX
            )
        }

    }

    // Scales the drawable to the text size, keeping its aspect ratio.
    private fun measureDrawable(drawable: Drawable, textSize: Float): Pair<Int, Int> {
        // Height equals the text size and width keeps the ratio; a 48x24 drawable at text size 42
        // becomes 84x42.
        val iconWidth = (textSize * drawable.intrinsicWidth) / drawable.intrinsicHeight
        val iconHeight = textSize

        return Pair(iconWidth.toInt(), iconHeight.toInt())

    }
}
