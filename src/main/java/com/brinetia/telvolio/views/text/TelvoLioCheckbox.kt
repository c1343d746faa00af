package com.brinetia.telvolio.views.text

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.util.createDrawable
import app.util.createTintedDrawable
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * **TelvoLio** - TelvoLioCheckbox
 *
 * ___
 *
 * ConstraintLayout which displays a checkbox icon to it's left, with a text to it's right.
 * This view exposes an onStateChange callback which receives the current state of the checkbox
 *
 */
class TelvoLioCheckbox : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /** TextView child used to display the checkbox' text **/
    lateinit var textView: TelvoLioTextView

    /** ImageView child used to display the checkbox' status and change drawables on state change **/
    lateinit var checkbox: ImageView

    /** Drawable used to for a checked checkbox **/
    lateinit var checkedDrawable: Drawable

    /** GradientDrawable used for an unchecked checkbox **/
    lateinit var uncheckedDrawable: GradientDrawable

    /** Current state of the checkbox. True = checked. False = unchecked **/
    var checked = false

    /** Decides whether or not the view uses the TelvoLio accent styling **/
    var accent = false

    /** Observable used to signal state changes externally **/
    private var onStateChange: ((Boolean) -> Unit)? = null

    /**
     * Getter to access the current state of the checkbox
     *
     * @return current value of the checkbox
     */
    fun getState() = checked

    /**
     * Initializer methods, which binds views to their instances
     *
     * @param context - The root TelvoLio context
     * @param attrs - The styling attributes provided by the userset
     */
    fun init(context: Context, attrs: AttributeSet? = null) {
        // The layout must be inflated and attached before the findViewById calls below can find
        // its children.
        LayoutInflater.from(context).inflate(R.layout.telvolio_button_checkbox, this, true)
        val sizeDp = 14
        val scale: Float = context.resources.displayMetrics.density
        // The default text size is 14dp in pixels. For example, a density of 3.0 gives 42px.
        val pixels = (sizeDp * scale).toInt()
        context.theme.obtainStyledAttributes(attrs, R.styleable.TelvoLioCheckbox, -1, 0).apply {
            try {
                // accent is read first because it selects both the tint color and the drawables
                // below.
                accent = getBoolean(R.styleable.TelvoLioCheckbox_telvolioCheckboxAccent, false)
                val bold = getBoolean(R.styleable.TelvoLioCheckbox_telvolioCheckboxTextBold, false)
                val text = getString(R.styleable.TelvoLioCheckbox_telvolioCheckboxText) ?: ""
                val textColor = getColor(R.styleable.TelvoLioCheckbox_telvolioCheckboxTextColor, TelvoLio.colors.primaryText)
                val textSize = getDimension(R.styleable.TelvoLioCheckbox_telvolioCheckboxTextSize, pixels.toFloat())

                textView = findViewById(R.id.brinetia_checkbox_text)
                if(bold) textView.textWeight = Typeface.BOLD
                textView.setText(text)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView.setTextColor(textColor)

                // The same color tints the checked icon and strokes the unchecked outline, so both
                // states match.
                val color = if(accent) TelvoLio.colors.accent else ContextCompat.getColor(context, R.color.telvolio_grey88)
                // The !! makes init throw if no tinted drawable is returned.
                checkedDrawable = createTintedDrawable(context, if (accent) R.drawable.telvolio_circle_check_background_accent else R.drawable.telvolio_circle_check_background, color)!!
                // The cast fails unless the outline resource inflates to a GradientDrawable.
                // setStroke takes its width in pixels.
                uncheckedDrawable = (createDrawable(context, if (accent) R.drawable.telvolio_circle_outline_accent else R.drawable.telvolio_circle_outline) as GradientDrawable).apply {
                    setStroke(2, color)
                }
                checkbox = findViewById(R.id.brinetia_checkbox_button)

                // Adjusting drawable size to match text size
                checkbox.layoutParams?.apply {
                    // The icon is kept square at the text size in pixels, so it lines up with the
                    // text.
                    width = textSize.toInt()
                    height = width
                }

                // The unchecked icon matches the initial state, where checked is false.
                checkbox.setImageDrawable(uncheckedDrawable)

                // A tap goes through setChecked, so the observer is notified of the toggle.
                findViewById<View>(R.id.brinetia_checkbox_clickable)?.setOnClickListener { setChecked(!getState()) }
            } finally {
                recycle()
            }
        }
    }

    /**
     * Updates the checkbox state, with the option of preventing the user's onChange callback from
     * being invoked.
     *
     * @param newState - Updated state which will also be drawn on it's interface
     * @param noInvoke - Flag which prevents user's onChange callback from being invoked if set to true
     */
    fun setChecked(newState: Boolean, noInvoke: Boolean = false) {
        // Setting the same state again does nothing and does not notify the observer.
        if(checked == newState) return // Not allowed to update state to the current value

        checked = newState // Updating value
        checkbox.setImageDrawable(if (checked) checkedDrawable else uncheckedDrawable) // Updating icon
        checkbox.requestLayout() // Forcing re-draw

        if(!noInvoke) onStateChange?.invoke(newState) // Broadcasting onChange if not prevented by caller
    }

    /**
     * Method to update the text displayed for the checkbox
     *
     * Specially used when we need to display an asterisk sign next to a given text
     *
     * @param text - Text to be displayed
     * @param useAsterisk - Whether a red asterisk is appended to the text
     * @param onStateChange - Observer function which will receive updates on the checkbox state
     */
    fun setTextWithAsterisk(text: CharSequence, useAsterisk: Boolean, onStateChange: ((Boolean) -> Unit)) {
        // The asterisk is appended as its own span, so the red color covers only the asterisk and
        // not the caller's text.
        textView.setText(SpannableStringBuilder(text).apply {
            if(useAsterisk) {
                val asterisk = context.getString(R.string.telvolio_symbol_asterisk)
                append(SpannableString(context.getString(R.string.telvolio_symbol_asterisk))
                        .apply { setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.telvolio_alertRed)), 0, asterisk.length, 0) })
            }
        })
        // This is the only place the observer is set, and it replaces any earlier one. Before the
        // first call, state changes notify nobody.
        this.onStateChange = onStateChange
    }
}
