/*
 * Acts as a Glide target for one of several URLs loaded together. All targets in the group share
 * the widths, heights and bitmaps arrays, with one slot per URL. The target that fills the last
 * empty slot picks the bitmap whose aspect ratio is closest to the requested ratio. It then blurs
 * that bitmap into the view, sets it directly, or hands it to the callback, and it may also darken
 * the view.
 */
package app.image2

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.util.concurrent.atomic.AtomicBoolean
import jp.wasabeef.blurry.Blurry
import kotlin.math.abs

class ImageBlurTarget(
    val loaded: AtomicBoolean,
    val widths: FloatArray,
    val index: Int,
    val heights: FloatArray,
    val bitmaps: Array<Bitmap?>,
    val ratio: Float,
    val tolerance: Int,
    val flags: Int,
    val view: ImageView,
    val callback: ((Bitmap?) -> Unit)?
) : CustomTarget<Drawable>() {

    /**
     * A cleared load empties the view and marks the whole group as loaded. After that, no target
     * in the group writes into the shared arrays.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        view.setImageDrawable(null)
        if (!loaded.get()) loaded.set(true)
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        if (!loaded.get()) {
            // A resource that is not a BitmapDrawable fills no slot, so its width stays 0 and the
            // selection for the group never runs.
            val resourceBitmap = (resource as? BitmapDrawable)?.bitmap
            if (resourceBitmap != null) {
                widths[index] = resourceBitmap.width.toFloat()
                heights[index] = resourceBitmap.height.toFloat()
                bitmaps[index] = resourceBitmap
                // Wait until every url has been loaded
                for (width in widths) {
                    if (width == 0f) return
                }
                val aspectRatios = FloatArray(widths.size) { widths[it] / heights[it] }
                // Pick the bitmap whose aspect ratio is closest to the requested one, preferring wider ones
                var bestIndex = 0
                // Starting bestDiff at ratio means a bitmap is picked only if its difference is
                // smaller than the ratio itself; otherwise index 0 is kept. Example: ratio 1.5
                // with sizes 300x200 and 400x400 gives ratios 1.5 and 1.0 and differences 0 and
                // 0.5, so index 0 wins.
                var bestDiff = ratio
                var tolerances = 0
                for (i in aspectRatios.indices) {
                    val diff = abs(ratio - aspectRatios[i])
                    // A strictly smaller difference wins. On a tie, the wider bitmap wins, and the
                    // tolerance count is reset.
                    if (diff < bestDiff || (diff == bestDiff && widths[i] > widths[bestIndex])) {
                        bestIndex = i
                        bestDiff = diff
                        tolerances = 0
                    } else if (tolerances < tolerance && diff == bestDiff && widths[i] == widths[bestIndex]) {
                        bestIndex = i
                        tolerances++
                    }
                }

                // Flag bit 1: blur, flag bit 2: darken
                if ((flags and 1) > 0) Blurry.with(view.context).radius(5).from(bitmaps[bestIndex]).into(view)
                else if (callback == null) view.setImageBitmap(bitmaps[bestIndex])
                else callback.invoke(bitmaps[bestIndex])
                // Darkening works on its own, apart from bit 1: the colour filter multiplies the
                // view by a fixed colour, on top of whatever was shown.
                if ((flags and 2) > 0) view.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY)
            }
        }
    }
}
