package com.brinetia.telvolio.views.text

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.util.createDrawable
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * **TelvoLio** - TelvoLioBulletPoint
 *
 * ___
 *
 * ConstraintLayout which displays a bullet point icon to it's left, with a text to it's right.
 *
 */
class TelvoLioBulletPoint : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /** TextView child used to display the bullet point's text **/
    lateinit var textView: TelvoLioTextView

    /**
     * Initializer methods, which binds views to their instances
     *
     * @param context - The root TelvoLio context
     * @param attrs - The styling attributes provided by the userset
     */
    fun init(context: Context, attrs: AttributeSet? = null) {

        // The layout must be inflated and attached before the findViewById calls below can find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.telvolio_bullet_point, this, true)

        // The default text size is 14dp in pixels. For example, a density of 2.0 gives 28px.
        val sizeDp = 14
        val scale: Float = context.resources.displayMetrics.density
        val pixels = (sizeDp * scale).toInt()

        // With null attrs, every read below falls back to its default, so the one-argument
        // constructor gets default styling.
        context.theme.obtainStyledAttributes(attrs, R.styleable.TelvoLioBulletPoint, -1, 0).apply {
            try {
                val bold = getBoolean(R.styleable.TelvoLioBulletPoint_telvolioBulletPointTextBold, false)
                val text = getString(R.styleable.TelvoLioBulletPoint_telvolioBulletPointText) ?: ""
                val textColor = getColor(R.styleable.TelvoLioBulletPoint_telvolioBulletPointTextColor, TelvoLio.colors.primaryText)
                val textSize = getDimension(R.styleable.TelvoLioBulletPoint_telvolioBulletPointTextSize, pixels.toFloat())
                // The bullet defaults to the text size so the icon matches the text height.
                val bulletPointSize = getDimension(R.styleable.TelvoLioBulletPoint_telvolioBulletPointSize, textSize)

                textView = findViewById(R.id.telvolio_bullet_point_text)
                if(bold) textView.textWeight = Typeface.BOLD
                textView.setText(text)
                // PX is used because textSize is already in pixels. A scaled unit would convert it
                // a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView.setTextColor(textColor)

                val drawable = createDrawable(context, R.drawable.telvolio_circle_numbered_list_grey)

                var sizeInPixel = bulletPointSize.toInt()

                findViewById<ImageView>(R.id.telvolio_bullet_point).apply {
                    // The icon is resized only when layout params exist, and its height copies the
                    // width to keep it square.
                    layoutParams?.let {
                        it.width = sizeInPixel
                        it.height = it.width
                    }
                    setImageDrawable(
                            drawable
                    )

                }

            } finally {
                // recycle runs in finally so the TypedArray is released even if binding throws.
                recycle()
            }
        }
    }

    /**
     * Getter for the state of the bullet point, which has none
     *
     * @return always false
     */
    fun getState(): Boolean{
        // A bullet point holds no state, so this always reports false.
        return false
    }

    /**
     * Method to update the text displayed for the bullet point
     *
     * Specially used when we need to display an asterisk sign next to a given text
     *
     * @param text - Text to be displayed
     * @param useAsterisk - Whether a red asterisk is appended to the text
     */
    fun setTextWithAsterisk(text: CharSequence, useAsterisk: Boolean) {
        // The asterisk is appended as its own span, so the red color covers only the asterisk and
        // not the caller's text.
        textView?.setText(SpannableStringBuilder(text).apply {
            if(useAsterisk) {
                val asterisk = context.getString(R.string.telvolio_symbol_asterisk)
                append(SpannableString(context.getString(R.string.telvolio_symbol_asterisk))
                    .apply { setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.telvolio_alertRed)), 0, asterisk.length, 0) })
            }
        })
    }
}
