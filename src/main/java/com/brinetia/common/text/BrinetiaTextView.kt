/*
 * Text view that reads two custom attributes at construction: textWeight, where 1 or 2 makes it
 * bold, and autoSizeTo, a minimum size that turns on uniform autosizing. It also tightens letter
 * spacing on API 21 and above.
 */
package com.brinetia.common.text

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.brinetia.telvolio.R
import kotlin.math.roundToInt

/**
 * a custom TextView based on [AppCompatTextView]
 * @property textWeight 1 or 2 -> bold, anything else -> default
 * @property autoSizeTo set a minimum font size for autosizing
 */

open class BrinetiaTextView : AppCompatTextView {
	@JvmField
	var textWeight = 0
	@JvmField
	var autoSizeTo = 0

	constructor(context: Context) : super(context) {
		applyAttributes(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		applyAttributes(context, attrs)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		applyAttributes(context, attrs)
	}

	/**
	 * Only the typeface changes here, and the textWeight field keeps its value.
	 */
	fun setTextWeight(textWeight: Int) {
		// In layout preview the typeface is left unchanged.
		if (!isInEditMode) {
			typeface = when (textWeight) {
				1, 2 -> Typeface.DEFAULT_BOLD
				else -> Typeface.DEFAULT
			}
		}
	}

	private fun applyAttributes(context: Context, attrs: AttributeSet? = null) {
		val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.BrinetiaTextView, 0, 0)
		try {
			// getDimension returns pixels, which are rounded, for example 10.6 becomes 11.
			autoSizeTo = ta.getDimension(R.styleable.BrinetiaTextView_autoSizeTo, 0f).roundToInt()
			textWeight = ta.getInt(R.styleable.BrinetiaTextView_textWeight, textWeight)
		} finally {
			ta.recycle()
		}

		if (!isInEditMode) {
			typeface = when (textWeight) {
				1, 2 -> Typeface.DEFAULT_BOLD
				else -> Typeface.DEFAULT
			}
		}

		if (Build.VERSION.SDK_INT >= 21) {
			letterSpacing = -0.01f
		}

		// Autosizing is enabled only when the minimum is positive and below the current size. It
		// then shrinks between them in 1 px steps, since unit 0 is pixels. For example, autoSizeTo
		// 24 and textSize 36 allow sizes from 24 to 36.
		if (autoSizeTo > 0 && autoSizeTo < textSize) {
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, autoSizeTo, textSize.toInt(), 1, 0)
		}
	}
}
