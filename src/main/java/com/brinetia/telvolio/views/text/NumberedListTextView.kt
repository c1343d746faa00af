package com.brinetia.telvolio.views.text

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

class NumberedListTextView @JvmOverloads constructor(
    val c : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0)
    : ConstraintLayout(c, attrs, defStyleAttr) {

    /**
     * Converting dp to px drops the fraction: at density 2.625, 14dp gives 36.75, stored as 36.
     */
    private var textSize: Float = (14 * c.resources.displayMetrics.density).toInt().toFloat()
    private var numberTextSize: Float = (10 * c.resources.displayMetrics.density).toInt().toFloat()
    private var textColor: Int = TelvoLio.colors.primaryText
    private var numberTextColor: Int = TelvoLio.BLINDING_WHITE
    private var lineSpacing: Int = 0
    private var numberMarginEnd: Int = 0

    fun addEntries(entries: List<CharSequence>, boldParts: List<String> = emptyList(), start: Int = 1) {

        var i = start

        // The first entry has to be linked to the textview NumberedList parent, not the previous entry;
        // a later call links its first entry below the last entry already added
        var prevEntry: View? = if (childCount > 0) getChildAt(childCount - 1) else null

        entries.forEach {

            // Skipped entries do not use up a number.
            if (it.isEmpty()) return@forEach

            val numberView = TelvoLioTextView(c)
            numberView.id = View.generateViewId()

            // The ID is mandatory for the constraint layout
            val entry = TelvoLioTextView(c)
            entry.id = View.generateViewId()

            // Numbering continues from start, so start = 3 gives 3, 4, 5.
            numberView.text = i++.toString()
            numberView.setBackgroundResource(R.drawable.telvolio_circle_numbered_list)

            // Build the layout params. All of the IDs were set previously
            val numberParams = LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                startToStart = LayoutParams.PARENT_ID // The current ConstraintLayout
                endToStart = entry.id // Constrain the number to the entry
                baselineToBaseline = entry.id // This ensures that a two-lined text will keep the number on towards the first line
                marginEnd = numberMarginEnd
                dimensionRatio = "W,1:1" // This will make the view a perfect circle
            }

            numberView.layoutParams = numberParams
            numberView.gravity = Gravity.CENTER
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize)
            numberView.setTextColor(numberTextColor)

            entry.text = it

            val entryParams = LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                startToEnd = numberView.id // The number index is always on the start side
                endToEnd = LayoutParams.PARENT_ID // The current ConstraintLayout
                prevEntry?.let { previous ->
                    topToBottom = previous.id
                } // If this exists, then Constrain the TOP (of the current) to the BOTTOM (of the previous)
                topMargin = lineSpacing
            }

            entry.layoutParams = entryParams
            entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            entry.setTextColor(textColor)
            // The same bold parts are applied to every entry.
            entry.setBoldParts(boldParts)

            addView(numberView)
            addView(entry)

            prevEntry = entry
        }
    }

    init {

        val attrsArray = context.theme.obtainStyledAttributes(attrs, R.styleable.TelvoLioNumberedListTextView, 0, 0)

        try {
            // getDimension returns pixels, so the defaults above are in pixels too.
            textSize = attrsArray.getDimension(R.styleable.TelvoLioNumberedListTextView_telvolioTextSize, textSize)
            lineSpacing = attrsArray.getDimensionPixelSize(R.styleable.TelvoLioNumberedListTextView_telvolioLineSpacing, lineSpacing)
            numberTextSize = attrsArray.getDimension(R.styleable.TelvoLioNumberedListTextView_telvolioNumberTextSize, numberTextSize)
            numberMarginEnd = attrsArray.getDimensionPixelSize(R.styleable.TelvoLioNumberedListTextView_telvolioNumberMarginEnd, numberMarginEnd)

            val styledTextColor = attrsArray.getResourceId(R.styleable.TelvoLioNumberedListTextView_telvolioTextColor, 0)
            // A resource id of 0 means the attribute is not set, so the default color is kept.
            textColor = if (styledTextColor != 0) ContextCompat.getColor(c, styledTextColor) else textColor

            val styledNumberTextColor = attrsArray.getResourceId(R.styleable.TelvoLioNumberedListTextView_telvolioNumberTextColor, 0)
            numberTextColor = if (styledNumberTextColor != 0) ContextCompat.getColor(c, styledNumberTextColor) else numberTextColor

        } finally {
            attrsArray.recycle()
        }

    }

}
