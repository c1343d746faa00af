/*
 * Draws a circular progress ring with an optional icon and centre label, inside a ConstraintLayout
 * inflated from a layout resource. The constructors read ring size and padding attributes and size
 * the ring ImageView. setupProgressRing builds the CircularProgressDrawable that
 * setProgressBarBackgroundColor, setProgressText and animateProgress act on, so those three do
 * nothing if called before it. animateProgress places the drawable into the ring ImageView and
 * starts its animator after a delay, writing each animated value back into the drawable's
 * progress. The icon and centre text are independent and only become visible when their setters
 * run.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import app.image2.CircularProgressDrawable
import app.image2.ImageLoader
import app.prefs.DensityHelper
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

public class ProgressRingWithIcon : ConstraintLayout {
    public constructor(context: Context) : super(context) {
        readAttributes(context, null)
    }

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    public constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    /**
     * Turns off the drawable's own background drawing while storing the colour. Has no effect
     * until setupProgressRing has created the drawable.
     */
    fun setProgressBarBackgroundColor(color: Int) {
        progressDrawable?.also {
            it.drawBackground = false
            it.backgroundColor = color
        }
    }

    /* Set up layout attributes */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // every findViewById here resolves against them.
        LayoutInflater.from(context).inflate(R.layout.telvolio_progress_ring_with_icon, this, true)

        // Goes through this class's dpToPx, which truncates: at density 2.0 this is 86 px, and at
        // 1.5 it is 64 px (64.5 truncated).
        val defaultHolderRadius = context.dpToPx(43f)
        val defaultRingMarginTop = defaultValue
        val defaultRingMarginLeft = defaultValue
        var ringSize = defaultValue
        var ringPaddingTop = defaultValue
        var ringPaddingLeft = defaultValue
        // Unset attributes fall back to the defaults above, so padding is 0 and the ring is 43 dp.
        // The recycle in finally releases the TypedArray even if a read throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.TelvoLioProgressRingWithIcon, -1, defaultValue).let {
            try {
                ringSize = it.getDimensionPixelSize(R.styleable.TelvoLioProgressRingWithIcon_telvolioProgressHolderRadius, defaultHolderRadius)
                ringPaddingTop = it.getDimensionPixelSize(R.styleable.TelvoLioProgressRingWithIcon_telvolioRingPaddingTop, defaultRingMarginTop)
                ringPaddingLeft = it.getDimensionPixelSize(R.styleable.TelvoLioProgressRingWithIcon_telvolioRingPaddingLeft, defaultRingMarginLeft)
            } finally {
                it.recycle()
            }
        }

        findViewById<ImageView>(R.id.telvolio_progress_icon_ring_progress).apply {
            layoutParams = layoutParams.apply {
                width = ringSize
                height = ringSize
            }
            // Only top and left padding come from attributes; right and bottom keep what the
            // layout gave the ring view.
            setPadding(ringPaddingLeft, ringPaddingTop, paddingRight, paddingBottom)
        }
    }

    /* Progress Bar icons and animations */
    private var progressDrawable: CircularProgressDrawable? = null

    /**
     * Radius and stroke are given in dp and converted to px. A non-null decelerateTime sets a
     * decelerating interpolator and a duration in milliseconds on the drawable's animator. Calling
     * this again replaces the drawable.
     */
    fun setupProgressRing(
        mainColor: Int,
        inactiveColor: Int,
        radius: Float,
        strokeSize: Float,
        startAngle: Float,
        totalAngle: Float,
        decelerateTime: Int?
    ) {
        progressDrawable = CircularProgressDrawable(context,
            mainColor,
            context.dpToPx(radius).toFloat(),
            context.dpToPx(strokeSize).toFloat(),
            inactiveColor
        ).apply {
            drawBackground = true
            this.startAngle = startAngle
            sweepAngle = totalAngle

            decelerateTime?.also { timeInMillis ->
                animator.apply {
                    interpolator = DecelerateInterpolator()
                    duration = timeInMillis.toLong()
                }
            }
        }
    }

    fun setProgressText(
        text: String,
        textSize: Float,
        @ColorInt textColor: Int = TelvoLio.colors.progressBarText
    ) {
        // Text size is in dp, and alpha 255 makes the ring text fully opaque.
        progressDrawable?.also {
            it.apply {
                this.text = text
                this.textColor = textColor
                this.textSize = context.dpToPx(textSize).toFloat()
                showText = true
                textAlpha = 255
            }
        }
    }

    private fun Context.dpToPx(dp: Float) = (dp * resources.displayMetrics.density).toInt()

    /**
     * Margins place the two guidelines from the end edges, with width going to the vertical
     * guideline and height to the horizontal one. Margins and size both pass through
     * DensityHelper.dpToPx.
     */
    fun setIconImage(imgUrl: String, size: Size, margins: Size) {
        findViewById<Guideline>(R.id.telvolio_progress_icon_ring_guide_vertical)
            .setGuidelineEnd(DensityHelper.dpToPx(context, margins.width))
        findViewById<Guideline>(R.id.telvolio_progress_icon_ring_guide_horizontal)
            .setGuidelineEnd(DensityHelper.dpToPx(context, margins.height))

        findViewById<ImageView>(R.id.telvolio_progress_icon_ring_image).apply {
            layoutParams = layoutParams.apply {
                width = DensityHelper.dpToPx(context, size.width)
                height = DensityHelper.dpToPx(context, size.height)
            }
            ImageLoader.loadUrl(this, imgUrl)
            visibility = View.VISIBLE
        }
    }

    fun setCenterText(
        text: String,
        textSize: Float
    ) {
        // Makes the shadow copy an 8 px stroked outline, which frames the filled label when both
        // show the same text at the same size.
        findViewById<TelvoLioTextView>(R.id.telvolio_progress_icon_ring_text_shadow).paint.run {
            strokeWidth = 8f
            style = Paint.Style.STROKE
        }

        findViewById<TelvoLioTextView>(R.id.telvolio_progress_icon_ring_text)
            .apply {
                setTextColor(TelvoLio.colors.progressBarText)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
            }
        findViewById<TelvoLioTextView>(R.id.telvolio_progress_icon_ring_text_shadow)
            .setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)

        // A trailing space is appended, so "75%" is set as "75% " on both views and the two copies
        // stay identical.
        var textToSet = "$text "

        // Apply text to both, we can see and shadow (which is the outter stroke)
        findViewById<TelvoLioTextView>(R.id.telvolio_progress_icon_ring_text).setText(textToSet)
        findViewById<TelvoLioTextView>(R.id.telvolio_progress_icon_ring_text_shadow).setText(textToSet)

        findViewById<FrameLayout>(R.id.telvolio_progress_icon_ring_text_holder).apply {
            visibility = View.VISIBLE
        }
    }

    fun animateProgress(startPercent: Float, endPercent: Float, delay: Long, onUpdate: ((Float) -> Unit)?) {
        progressDrawable?.also { drawable ->
            drawable.apply {
                setFinalPercentage(endPercent)
                progress = startPercent
                // The ring stays empty until this runs, because the drawable is only attached
                // here.
                findViewById<ImageView>(R.id.telvolio_progress_icon_ring_progress).setImageDrawable(this)

                val animator = animator
                // On each frame the listener stores the animated value as progress and invalidates
                // the drawable so the ImageView redraws. onUpdate receives the same value.
                animator.addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Float
                    findViewById<ImageView>(R.id.telvolio_progress_icon_ring_progress).apply {
                        drawable.progress = value
                        invalidateDrawable(drawable)
                        onUpdate?.invoke(value)
                    }
                }

                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the main thread. The delay is in milliseconds.
                Handler().postDelayed({ animator.start() }, delay)
            }
        }
    }

    companion object {
        /**
         * Zero default for unset paddings, also passed as the defStyleRes when reading attributes.
         */
        const val defaultValue = 0
    }
}
