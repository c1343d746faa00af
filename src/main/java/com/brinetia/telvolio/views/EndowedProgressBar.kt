package com.brinetia.telvolio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import com.brinetia.telvolio.R
import kotlin.math.min
import kotlin.math.round

/**
 * This class overrides the [ProgressBar] class changing the way it handles the setProgress.
 * If the percentage to set is less than the minPercentage plus the acceleratedPercentage then
 * it does not keep a 1:1 relation with the value passed, instead it is mapped in a range that
 * starts from the minimum percentage and maintains the same proportion to the end percentage as
 * before.
 */
class EndowedProgressBar : ProgressBar {

    /**
     * Every constructor reads attributes, so XML and code-created bars get the same minPercentage
     * handling.
     */
    constructor(context: Context) : super(context) {
        readAttributes(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    // The minimum percentage that will be set as lower limit of the progress bar
    private val defaultMinPercentage: Float = 0.03333334F
    /**
     * Expected as a fraction of max; attribute values are capped at 1 but have no lower bound.
     */
    var minPercentage: Float = defaultMinPercentage
    // The accelerate percentage is the threshold proportion to the max before being handled as a
    // 1:1 relation with its progress
    var acceleratePercentage: Float = 0.1F

    /**
     * Returns the equivalent value to the minimum percentage if it is acting as a
     * percentage to the [max] property of this progress bar.
     */
    val minValue: Float
        get() = minPercentage * max
    /**
     * Returns the equivalent value to the accelerate percentage if it is acting as a
     * percentage to the [max] property of this progress bar.
     */
    private val accelerateValue: Float
        get() = minValue + (minPercentage + acceleratePercentage) * max

    /**
     * Overrides the [Progress] property to be able to manage different behaviors for the desired
     * accelerate percentage.
     */
    @Synchronized
    override fun setProgress(progress: Int) {
        // Progress at or above accelerateValue passes through unchanged; only lower values are
        // remapped.
        super.setProgress(
            if (progress < accelerateValue) {
                // With max 100 and the defaults: 16.667 - 3.333 = 13.333, factor 13.333 / 16.667 =
                // 0.8.
                val minToRealRatio = accelerateValue - minValue
                val percentageFactor = (minToRealRatio / accelerateValue)
                // Progress 0 shows 3, 10 shows round(11.333) = 11, and 16 shows 16, so the mapped
                // range meets the 1:1 range.
                round(minValue + (percentageFactor * progress)).toInt()
            }
            else {
                progress
            }
        )
    }

    /**
     * Reads attributes from a [context] and an optional [AttributeSet]
     */
    fun readAttributes(context: Context, attrs: AttributeSet? = null) {

        // Default style attribute and resource are 0, so only the XML attributes and theme supply
        // values.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TelvoLioEndowedProgressBar,
            0,
            0
        ).apply {
            try {
                minPercentage = min(getFloat(
                    R.styleable.TelvoLioEndowedProgressBar_telvolioMinPercentage,
                    defaultMinPercentage
                ), 1f)

            } finally {
                // In finally so the TypedArray is released even if reading an attribute throws.
                recycle()
            }
        }
    }
}
