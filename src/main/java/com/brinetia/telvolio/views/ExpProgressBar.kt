/*
 * Builds a compound view that shows a reward amount, its currency icon and an EndowedProgressBar,
 * all inflated from one layout into this ConstraintLayout. Every constructor runs setup, which
 * inflates the children, reads the XML attributes, styles the text and starts an asynchronous
 * Glide load of the icon. The setters look the children up by id on each call, so they depend on
 * that inflation having happened. The reward text is written to two views, a filled one and a
 * stroked shadow copy, which must stay in step. When withAccent is set, the bar's drawable is
 * replaced by a tinted two-layer drawable.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.createDrawable
import app.prefs.SpanFormatter
import app.image2.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * This class represents a component that shows an image of the [currencyIcon], a next reward value,
 * a "+" sign in front of the reward value and a [EndowedProgressBar] beneath.
 */
class ExpProgressBar : ConstraintLayout {

    /**
     * Each constructor calls setup, so the child views exist before any setter can run.
     */
    constructor(context: Context) : super(context) {
        setup(context)
    }
    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs) {
        setup(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        setup(context, attrs)
    }

    /**
     * Sets the [max] property of the underlying [EndowedProgressBar].
     */
    fun setMax(max: Int) {
        // The bar is found by id on each call rather than cached, and it exists only because setup
        // inflated the layout into this view.
        findViewById<EndowedProgressBar>(
            R.id.telvolio_xp_progress_bar
        ).max = max
    }

    /**
     * Sets the next reward value [+$value].
     */
    fun setNextRewardValue(value: Int) {
        // The placeholder is filled with the value plus a trailing space, so a value of 50 puts
        // "50 " into the template.
        val template = context.getString(R.string.telvolio_plus_number)
        val vars = "$value "
        val text = SpanFormatter.fillPlaceholder(template, vars)

        findViewById<TelvoLioTextView>(
            R.id.telvolio_xp_progress_bar_bonus_text
        ).text = text
        // The shadow copy gets the same text so that its outline keeps matching the filled text.
        findViewById<TelvoLioTextView>(
            R.id.telvolio_xp_progress_bar_bonus_text_shadow
        ).text = text
    }

    /**
     * Sets the [progress] property of the underlying [EndowedProgressBar].
     */
    fun setProgress(progress: Int) {
        findViewById<EndowedProgressBar>(
            R.id.telvolio_xp_progress_bar
        ).progress = progress
    }

    /**
     * Sets up the view to the look and behavior desired.
     */
    fun setup(context: Context, attrs: AttributeSet? = null) {
        // Passing true attaches the inflated children directly to this layout, which is what the
        // later findViewById calls rely on.
        LayoutInflater.from(context).inflate(
            R.layout.telvolio_component_xp_progress_bar, this, true
        )
        // customizable attributes
        var withAccent = false
        // The defaults are in pixels and depend on density: at density 2.0 the text is 24 px and
        // the icon 26 px high, unless attributes override them.
        var textSize = (context.resources.displayMetrics.density * 12).toInt()
        var iconHeight = (context.resources.displayMetrics.density * 13).toInt()
        // read attrs
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.TelvoLioExpProgressBar,
            -1,
            0
        ).apply {
            try {
                // Sets the withAccent value of the component for the desired behavior.
                withAccent = getBoolean(
                    R.styleable.TelvoLioExpProgressBar_telvolioWithAccent,
                    false
                )
                // getDimensionPixelSize converts the attribute to whole pixels and keeps the
                // computed default when the attribute is absent.
                textSize = getDimensionPixelSize(
                    R.styleable.TelvoLioExpProgressBar_telvolioTextSize,
                    textSize
                )
                iconHeight = getDimensionPixelSize(
                    R.styleable.TelvoLioExpProgressBar_telvolioIconHeight,
                    iconHeight
                )
                // The bar already read its own minPercentage while being inflated, so passing that
                // value as the default keeps it unless this view's XML sets the attribute.
                val progressBar = findViewById<EndowedProgressBar>(
                    R.id.telvolio_xp_progress_bar
                )
                progressBar.minPercentage = getFloat(
                    R.styleable.TelvoLioExpProgressBar_telvolioMinPercentage,
                    progressBar.minPercentage
                )
            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                recycle()
            }
        }

        // shadow
        with(findViewById<TelvoLioTextView>(R.id.telvolio_xp_progress_bar_bonus_text_shadow)) {
            // The shadow copy is drawn as an 8 px outline of the glyphs instead of being filled.
            paint.strokeWidth = 8f
            paint.style = Paint.Style.STROKE
        }
        // text
        with(findViewById<TelvoLioTextView>(R.id.telvolio_xp_progress_bar_bonus_text)) {
            // Only the filled text gets the theme color, so the shadow keeps whatever color the
            // layout gives it.
            setTextColor(TelvoLio.colors.progressBarText)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }
        with(findViewById<TelvoLioTextView>(
            R.id.telvolio_xp_progress_bar_bonus_text_shadow
        )) {
            // Both views get the same size so that the outline lines up with the filled glyphs.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }

        // icon
        val currencyIcon = TelvoLio.currencyIcon
        val imageView = findViewById<ImageView>(R.id.telvolio_xp_progress_bar_bonus_icon)
        // resizes the icon to the icon height keeping its ratio, then shows it
        val onIconLoaded: (Drawable) -> Unit = {
            // An icon with no height is drawn square.
            val ratio = if (it.intrinsicHeight > 0) it.intrinsicWidth.toFloat() / it.intrinsicHeight else 1f
            findViewById<ImageView>(R.id.telvolio_xp_progress_bar_bonus_icon)
                .run {
                    // Assigning layoutParams again makes the view request a new layout, so the new
                    // size is applied.
                    layoutParams = layoutParams.apply {
                        height = iconHeight
                        // A 30x20 icon gives 1.5, so it is drawn 1.5 times iconHeight wide.
                        width  = (iconHeight * ratio).toInt()
                    }
                }
            findViewById<ImageView>(R.id.telvolio_xp_progress_bar_bonus_icon)
                .setImageDrawable(it)
        }
        // software rendering on versions below API 23
        if (Build.VERSION.SDK_INT < 23 && imageView != null) {
            // On API levels below 23 the icon view is drawn with a software layer.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The load is asynchronous, and onIconLoaded sizes and shows the icon only once Glide
        // delivers the drawable, cross-fading it in.
        Glide.with(context)
            .asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
            .load(currencyIcon)
            .apply(RequestOptions())
            .into(ImageLoader.DrawableTarget(onIconLoaded))

        // if withAccent is true
        if (withAccent) {
            // progress bar
            findViewById<EndowedProgressBar>(R.id.telvolio_xp_progress_bar).run {
                progressDrawable = context.createDrawable(
                    R.drawable.telvolio_progress_bar
                )
                // The resource must inflate to a LayerDrawable with at least two layers, otherwise
                // the cast or getDrawable(1) throws.
                val layerDrawable = progressDrawable as LayerDrawable
                val backgroundLayer: Drawable = layerDrawable.getDrawable(0)
                val progressLayer: Drawable = layerDrawable.getDrawable(1)
                // Layer 0 is tinted as the track and layer 1 as the filled part.
                backgroundLayer.setTint(TelvoLio.colors.progressBarBackground)
                progressLayer.setTint(TelvoLio.colors.progressBarProgress)
            }
        }
    }
}
