/*
 * Receives one of several Glide image loads that share the same widths, heights and bitmaps
 * arrays, each target filling only the slot at its index. Once no width is zero, the target whose
 * result arrives last compares every aspect ratio against targetRatio and passes the closest
 * bitmap and its key to onReady. The shared finished flag stops further results once it is set.
 * onLoadCleared sets that flag and calls onDone, but only if the flag was not already set.
 */
package app.image2

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class BitmapGridTarget(val finished: AtomicBoolean, val widths: FloatArray, val index: Int, val heights: FloatArray, val bitmaps: Array<Bitmap?>, val targetRatio: Float, val tieLimit: Int, val onReady: (String?, Bitmap?) -> Unit, val keys: List<String>, val shrinkable: RoundCornerShrinkable, val onDone: () -> Unit) : CustomTarget<Drawable?>() {

    override fun onLoadCleared(placeholder: Drawable?) {
        shrinkable.showDrawable(null)

        if (!finished.get()) {
            finished.set(true)
            onDone()
        }
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        if (finished.get()) return

        val bitmapDrawable = (resource as? BitmapDrawable) ?: return
        val bitmap = bitmapDrawable.bitmap ?: return

        // The readiness check below treats a zero width as a slot that is still loading.
        widths[index] = bitmap.width.toFloat()
        heights[index] = bitmap.height.toFloat()
        bitmaps[index] = bitmap

        // Wait until every bitmap has been loaded.
        if (widths.any { it == 0f }) return

        val ratios = FloatArray(widths.size) { widths[it] / heights[it] }

        // Pick the bitmap whose aspect ratio is closest to the target, preferring wider ones.
        var bestIndex = 0
        // Starting minDiff at targetRatio means a ratio must be closer than targetRatio itself to
        // win. For example, target 1.5 with ratios 1.0, 1.6 and 2.0 gives diffs 0.5, 0.1 and 0.5,
        // which picks index 1.
        var minDiff = targetRatio
        var tieCount = 0

        for (i in ratios.indices) {
            val diff = abs(targetRatio - ratios[i])
            if (diff < minDiff || (diff == minDiff && widths[i] > widths[bestIndex])) {
                bestIndex = i
                minDiff = diff
                tieCount = 0
            } else if (tieCount < tieLimit && diff == minDiff && widths[i] == widths[bestIndex]) {
                // Tie-breaker logic
                bestIndex = i
                // On an exact tie in both diff and width, the later index takes over, at most
                // tieLimit times; a strictly better match resets the count.
                tieCount++
            }
        }

        onReady(keys[bestIndex], bitmaps[bestIndex])
    }
}
