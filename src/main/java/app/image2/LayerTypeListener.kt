/*
 * Glide request listener that adjusts the layer type of the ImageView a load targets. It turns the
 * layer off after a failure, and after a success it switches to a software layer only on API
 * levels below 23. Both callbacks return false, so Glide still hands the result to the target.
 */
package app.image2

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target

/**
 * Sets the layer type for SVG image views to either software or none, depending on
 * the result of the image loading.
 */
class LayerTypeListener: RequestListener<Drawable?> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any,
        target: Target<Drawable?>,
        isFirstResource: Boolean
    ): Boolean {
        // This cast throws for any target that is not an ImageViewTarget.
        val imageViewTarget = target as ImageViewTarget<*>
        imageViewTarget.view.setLayerType(View.LAYER_TYPE_NONE, null)
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any,
        target: Target<Drawable?>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        val imageViewTarget = target as ImageViewTarget<*>
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            imageViewTarget.view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        return false
    }
}
