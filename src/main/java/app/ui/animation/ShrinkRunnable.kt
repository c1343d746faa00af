/*
 * Runs a press animation on a ShrinkableButton. One animator resizes the button toward a target
 * scale, and a second tints its snapshot view by multiplying it with a grey level. Both animators
 * live on the button, so each run cancels and replaces the previous pair. Returning to scale 1
 * also restores the button and frees the snapshot bitmap, and two flags choose which animator
 * starts.
 */
package app.ui.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import com.brinetia.telvolio.views.pressable.ShrinkableButton

class ShrinkRunnable(
    private val button: ShrinkableButton,
    private val targetScale: Float,
    private val clickWhenDone: Boolean,
    private val startShrink: Boolean,
    private val startDim: Boolean
) : Runnable {
    override fun run() {
        // Shrink
        button.shrinkAnimator.cancel()
        // Starts from the button's current scale rather than 1, so a release that interrupts a
        // shrink continues from where it stopped instead of jumping.
        button.shrinkAnimator = ValueAnimator.ofFloat(button.currentScale, targetScale)
        button.shrinkAnimator.duration = 100L
        button.shrinkAnimator.repeatCount = 0
        button.shrinkAnimator.addUpdateListener { animation: ValueAnimator ->
            val currentScale: Float = animation.animatedValue as Float

            button.currentScale = currentScale
            val params = button.layoutParams
            val normalWidth = button.originalWidth
            val normalHeight = button.originalHeight
            val scaleWidth = (normalWidth * currentScale).toInt()
            val scaleHeight = (normalHeight * currentScale).toInt()
            // Half the lost size goes to each opposite margin, so the button stays centred and its
            // footprint is unchanged; for example, width 200 at scale 0.9 becomes 180, with 10
            // added to the left and right margins.
            val loseWidth = normalWidth - scaleWidth
            val loseHeight = normalHeight - scaleHeight
            params.width = scaleWidth
            params.height = scaleHeight
            if (params is ViewGroup.MarginLayoutParams) {
                params.leftMargin = button.originalLeftMargin + loseWidth / 2
                params.rightMargin = button.originalRightMargin + loseWidth / 2
                params.topMargin = button.originalTopMargin + loseHeight / 2
                params.bottomMargin = button.originalBottomMargin + loseHeight / 2
            }
            button.layoutParams = params
        }
        // Cleanup is attached only on the way back to full size: the button is shown again, the
        // snapshot bitmap is recycled if still alive, and the optional click fires once the
        // animation ends.
        if (targetScale == 1f) {
            button.shrinkAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    // reset back to normal
                    button.visibility = View.VISIBLE
                    val drawable = button.snapshotView.drawable
                    if (drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap.isRecycled) {
                        drawable.bitmap.recycle()
                    }
                    button.snapshotView.setImageDrawable(null)
                    button.destroyDrawingCache()
                    if (clickWhenDone) {
                        button.performClick()
                    }
                    button.stopLoading()
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
            })
        }

        // Dim
        button.releaseAnimator.cancel()
        // Animates from the multiplier kept in button.targetScale, which the update listener keeps
        // current, so dimming also resumes from its last value.
        button.releaseAnimator = ValueAnimator.ofFloat(button.targetScale, targetScale)
        button.releaseAnimator.duration = 100L
        button.releaseAnimator.repeatCount = 0
        button.releaseAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            val multiplier: Float = animation.animatedValue as Float
            button.targetScale = multiplier
            val newAlpha = 255
            val remappedMultiplier = multiplier + 1 - 1.94f
            // Maps the multiplier linearly to a grey level: 1 gives 255 (no tint under MULTIPLY),
            // 0.94 gives 0, and 0.97 gives about 128.
            val newValue = Math.rint((255 * remappedMultiplier / 0.059999943f).toDouble()).toFloat().toInt()
            val filterColor = Color.argb(newAlpha, newValue, newValue, newValue)
            val filter = PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY)
            button.snapshotView.colorFilter = filter
        })
        // Both animators are replaced even when not started, so a false flag still cancels the
        // button's earlier animator of that kind.
        if (startShrink) {
            button.shrinkAnimator.start()
        }
        if (startDim) {
            button.releaseAnimator.start()
        }
    }
}
