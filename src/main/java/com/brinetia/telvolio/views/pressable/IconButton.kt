/*
 * Builds an icon button from XML by reading an icon, an optional background and a start margin
 * from the TelvoLioIconButton attributes. It then sets the background and adds an ImageView that
 * holds the icon. The background falls back to a circle drawable when none is given. The icon view
 * is constrained on all four sides to this layout's id and sized by match-constraint percentages.
 */
package com.brinetia.telvolio.views.pressable

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.R

open class IconButton : ShrinkableConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(
            context = context,
            attrs = attrs
        )
    }

    fun initAttributes(context: Context, attrs: AttributeSet?) {
        val icon: Drawable?
        val backgroundDrawableId: Int
        val iconMarginStart: Float
        context
            .theme
            .obtainStyledAttributes(attrs, R.styleable.TelvoLioIconButton, 0, 0)
            .apply {
                try {
                    icon = getDrawable(R.styleable.TelvoLioIconButton_telvolioIcon)
                    backgroundDrawableId =
                        getResourceId(
                            R.styleable.TelvoLioIconButton_telvolioBackgroundDrawable,
                            0
                        )
                    iconMarginStart =
                        getDimension(
                            R.styleable.TelvoLioIconButton_telvolioIconMarginStart,
                            0F
                        )
                } finally {
                    recycle()
                }
            }
        // 0 is the default from getResourceId, which means the attribute was not set.
        setBackgroundResource(
            if (backgroundDrawableId == 0) {
                R.drawable.telvolio_circle_background
            } else {
                backgroundDrawableId
            }
        )
        val iconView = ImageView(context)
        // addView runs before the layout params are edited, so the child already has
        // ConstraintLayout.LayoutParams, and the cast below relies on that.
        addView(iconView)
        iconView.apply {
            setImageDrawable(icon)
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                // A width and height of zero mean match constraints, so the percentage setting
                // decides the icon's size.
                width = 0
                height = 0
                startToStart = this@IconButton.id
                endToEnd = this@IconButton.id
                topToTop = this@IconButton.id
                bottomToBottom = this@IconButton.id
                matchConstraintPercentHeight = 0.5F
                matchConstraintPercentHeight = 0.5F
                // The margin is the attribute value multiplied by the display density, truncated
                // to whole pixels.
                marginStart = context.resources.displayMetrics.density.times(
                    iconMarginStart
                ).toInt()
            }
        }
    }
}
