/*
 * Shows a bitmap as the rounded-corner background of a shrinkable constraint layout, scaled to
 * cover the view and centered. The image can come from the telvolioRoundBackground attribute at
 * construction, from setImageResource, or from setBackgroundBitmap and showDrawable. Each of these
 * routes either goes through setRoundBackground or clears both the background and the resize hook.
 * setRoundBackground stores a closure in onSizeChanged, and onLayout reruns it, so the shader
 * matrix follows the view's size.
 */
package com.brinetia.telvolio.views.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import app.image.DrawablePredicate
import app.image.RoundedBitmapDrawable
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.R
import kotlin.math.max

class RoundCornerShrinkable : ShrinkableConstraintLayout, DrawablePredicate {

    /**
     * Resize hook for the current rounded background. It is null when there is no background, so
     * onLayout then does nothing extra.
     */
    private var onSizeChanged: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(
            context = context,
            attrs = attrs
        )
    }

    /**
     * Installs the drawable, then runs the resize closure once right away, so a view that already
     * has a size gets a correct matrix without waiting for the next layout.
     */
    private fun setRoundBackground(drawable: RoundedBitmapDrawable) {
        background = drawable
        // Scales the bitmap shader to cover the view, centered, whenever the view size changes.
        onSizeChanged = {
            drawable.run {
                val width = this@RoundCornerShrinkable.width
                val height = this@RoundCornerShrinkable.height
                // Skips the work before the first layout, when either side is zero, and when the
                // size matches the one the drawable last saw, so repeated layouts at the same size
                // keep the existing matrix.
                if (height > 0 && width > 0 && (width != lastWidth || height != lastHeight)) {
                    lastWidth = width
                    lastHeight = height
                    val shader = shader
                    // The larger ratio makes both sides fill the view. For a 200x100 view and a
                    // 100x100 bitmap, scale is max(2, 1) = 2, so the bitmap becomes 200x200 and
                    // the translation is (0, -50), cropping 50 pixels at the top and the bottom.
                    val scale = max(
                        a = width / bitmapWidth.toFloat(),
                        b = height / bitmapHeight.toFloat()
                    )
                    Matrix()
                        .apply {
                            setScale(scale, scale)
                            postTranslate(
                                (width - scale * bitmapWidth) / 2F,
                                (height - scale * bitmapHeight) / 2F
                            )
                        }
                        .also(shader::setLocalMatrix)
                    // The draw bounds cover the whole view in its own coordinates.
                    drawBounds = RectF(
                        /* left = */ 0F,
                        /* top = */ 0F,
                        /* right = */ width.toFloat(),
                        /* bottom = */ height.toFloat()
                    )
                }
            }
        }.also { it() }
    }

    fun initAttributes(context: Context, attrs: AttributeSet?) {
        var imageResId: Int
        context
            .theme
            .obtainStyledAttributes(attrs, R.styleable.TelvoLioRoundCornerShrinkable, 0, 0)
            .apply {
                try {
                    // -1 is the default when the attribute is absent, and setImageResource treats
                    // it as no image.
                    imageResId = getResourceId(
                        R.styleable.TelvoLioRoundCornerShrinkable_telvolioRoundBackground,
                        -1
                    )
                } finally {
                    // Recycling in finally releases the typed array even if reading an attribute
                    // throws.
                    recycle()
                }
            }
        setImageResource(imageResId)
    }

    /**
     * Both shadow methods write originalElevation along with elevation, so the two stay equal.
     */
    fun applyShadowElevation() {
        elevation = resources.getDimension(R.dimen.telvolio_shadow_elev_1)
        originalElevation = elevation
    }

    fun removeShadowElevation() {
        elevation = 0F
        originalElevation = elevation
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Reruns the resize closure after every layout pass. The closure itself ignores passes
        // where the size has not changed.
        onSizeChanged?.invoke()
    }

    fun setImageResource(@DrawableRes drawableResId: Int) {
        if (drawableResId == -1) {
            background = null
            onSizeChanged = null
        } else {
            context.apply {
                // The corner given to the drawable is the inherited cornerRadius divided by the
                // screen density. With a cornerRadius of 16 and a density of 2, the drawable gets
                // 8.
                setRoundBackground(
                    drawable = RoundedBitmapDrawable(
                        context = this,
                        bitmap = BitmapFactory.decodeResource(
                            resources,
                            drawableResId
                        ),
                        corner = cornerRadius.div(
                            other = resources?.displayMetrics?.density ?: 0F
                        )
                    )
                )
            }
        }
    }

    /**
     * Only a BitmapDrawable is accepted. Any other drawable type, or null, clears the background
     * and returns false.
     */
    override fun showDrawable(drawable: Drawable?): Boolean =
        setBackgroundBitmap((drawable as? BitmapDrawable)?.bitmap)

    /**
     * Returns true when a bitmap was installed and false when the background was cleared, and
     * showDrawable passes this result back to its caller.
     */
    fun setBackgroundBitmap(image: Bitmap?): Boolean =
        if (image == null) {
            background = null
            onSizeChanged = null
            false
        } else {
            setRoundBackground(
                drawable = RoundedBitmapDrawable(
                    context = context,
                    bitmap = image,
                    corner = cornerRadius.div(
                        other = context?.resources?.displayMetrics?.density ?: 0F
                    )
                )
            )
            true
        }
}
