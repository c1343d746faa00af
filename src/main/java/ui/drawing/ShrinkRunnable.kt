/*
 * Animates a ShrinkableConstraintLayout toward targetScale when run. One 100 ms animator resizes
 * the layout and adjusts its margins so the outer bounds stay fixed, a second drives alpha from
 * growScale, and a third drives translationZ, but only when originalElevation is positive. Each
 * new animator cancels the previous one stored on the layout and replaces it, so the layout holds
 * the shared state and each run continues from the current scale. When targetScale is 1f, the end
 * of the resize animator restores hidden children and clears the image as configured. It then
 * fires the pending click, the long click or the no-click callback.
 */
package ui.drawing

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import com.brinetia.common.views.ShrinkableConstraintLayout

internal class ShrinkRunnable(
  val shrinkLayout: ShrinkableConstraintLayout,
  val targetScale: Float,
  val animateScale: Boolean,
  val clickPending: Boolean,
  val longClickPending: Boolean,
  val animateAlpha: Boolean
) : Runnable {
  override fun run() {
    // Cancelling first stops the old update listener from writing shrinkScale while the new
    // animator starts from that same scale.
    shrinkLayout.shrinkAnimator.cancel()
    val shrinkAnimator = ValueAnimator.ofFloat(
      shrinkLayout.shrinkScale,
      targetScale
    )
    shrinkAnimator.duration = 100L
    shrinkAnimator.repeatCount = 0
    shrinkAnimator.addUpdateListener { animator ->
      shrinkLayout.shrinkScale = animator.animatedValue as Float
      val layoutParams = shrinkLayout.layoutParams
      val targetWidth = (shrinkLayout.originalWidth * shrinkLayout.shrinkScale).toInt()
      layoutParams.width = targetWidth
      val xDiff = shrinkLayout.originalWidth - targetWidth
      val targetHeight = (shrinkLayout.originalHeight * shrinkLayout.shrinkScale).toInt()
      layoutParams.height = targetHeight
      val yDiff = shrinkLayout.originalHeight - targetHeight
      if (layoutParams is MarginLayoutParams) {
        layoutParams.leftMargin =
          shrinkLayout.marginLeft + xDiff / 2
        // With originalWidth 100 and shrinkScale 0.9, targetWidth is 90 and xDiff is 10.
        // leftMargin becomes marginLeft + 5 and rightMargin simplifies to marginRight + 5, so
        // width plus margins stays constant and the view stays centred. An odd xDiff of 11 gives 5
        // on the left and 6 on the right.
        layoutParams.rightMargin =
          shrinkLayout.marginLeft + shrinkLayout.originalWidth + shrinkLayout.marginRight - targetWidth - (shrinkLayout.marginLeft + xDiff / 2)
        layoutParams.topMargin =
          shrinkLayout.marginTop + yDiff / 2
        layoutParams.bottomMargin =
          shrinkLayout.marginTop + shrinkLayout.originalHeight + shrinkLayout.marginBottom - targetHeight - (shrinkLayout.marginTop + yDiff / 2)
      }
      shrinkLayout.layoutParams = layoutParams
    }
    if (animateScale)
      shrinkAnimator.start()
    // The animator is stored even when it is not started, so the next run can cancel it and the
    // end listener below attaches to it.
    shrinkLayout.shrinkAnimator = shrinkAnimator
    if (targetScale == 1f) {
      shrinkLayout.shrinkAnimator.addListener(object : AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
          shrinkLayout.onAnimationStartListener?.invoke()
        }

        override fun onAnimationEnd(animation: Animator?) {
          shrinkLayout.onAnimationEndListener?.invoke()
          if (shrinkLayout.shrinkView == null) {
            for (view in (0..shrinkLayout.childCount).map { index -> shrinkLayout.getChildAt(index) }) {
              if (view != shrinkLayout.mImageView && view?.visibility == View.INVISIBLE)
              // Make invisible children other than the image view visible again
                view.visibility = View.VISIBLE
            }
            if (!shrinkLayout.neverRemoveImage) {
              shrinkLayout.mImageView.setImageDrawable(null)
            }
          }
          if (shrinkLayout.removeImageOnCancel)
            shrinkLayout.mImageView.visibility = View.GONE
          if (!shrinkLayout.neverRemoveImage) {
            shrinkLayout.mImageView.setImageDrawable(null)
            shrinkLayout.destroyDrawingCache()
          }
          // The click runs only after the grow-back animation ends, and a pending click takes
          // precedence over a pending long click.
          if (clickPending) {
            shrinkLayout.performClick()
          } else if (longClickPending) {
            shrinkLayout.performLongClick()
          } else {
            shrinkLayout.onNoClickListener?.invoke()
          }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }
      })
      // Without the scale animation the animator is ended at once, so the pending click still runs.
      if (!animateScale) shrinkLayout.shrinkAnimator.end()
    }
    shrinkLayout.growAnimator.cancel()
    val growAnimator = ValueAnimator.ofFloat(
      shrinkLayout.growScale,
      targetScale
    )
    growAnimator.duration = 100L
    growAnimator.repeatCount = 0
    growAnimator.addUpdateListener { animator ->
      if (!shrinkLayout.dimOff) {
        shrinkLayout.growScale = animator.animatedValue as Float
        // A growScale of 1 gives alpha (1 + 1 - 1.94) / 0.06 = 1, and 0.94 gives 0, so alpha falls
        // linearly as the scale drops between them.
        shrinkLayout.alpha = (shrinkLayout.growScale + 1f - 1.9400000f) / 0.059999943f
      }
    }
    if (animateAlpha)
      growAnimator.start()
    shrinkLayout.growAnimator = growAnimator
    if (shrinkLayout.originalElevation > 0f) {
      shrinkLayout.pressAnimator?.cancel()
      val pressAnimator = ValueAnimator.ofFloat(
        shrinkLayout.pressScale,
        targetScale
      )
      pressAnimator.duration = 100L
      pressAnimator.repeatCount = 0
      pressAnimator.addUpdateListener { animator ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          shrinkLayout.pressScale = animator.animatedValue as Float
          // A pressScale of 1 gives a translationZ of 0.01, and a pressScale of 1.03 gives
          // originalElevation + 0.01.
          shrinkLayout.translationZ =
            (shrinkLayout.pressScale - 1) / (1.03f - 1f) * shrinkLayout.originalElevation + 0.01f
        }
      }
      pressAnimator.start()
      shrinkLayout.pressAnimator = pressAnimator
    }
  }
}
