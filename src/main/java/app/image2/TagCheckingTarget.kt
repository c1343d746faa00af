package app.image2

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * This class puts an image to an image view, only if the source matches the
 * current image resource.
 */
class TagCheckingTarget(
    private val tag: String,
    private val tagProvider: () -> String?,
    val imageView: ImageView
) : CustomTarget<Drawable?>() {

    /**
     * Glide requires the target to stop using the resource once cleared, so the view is emptied.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        imageView.setImageDrawable(null)
    }

    /**
     * tagProvider is read when the load completes, so a view rebound to another source meanwhile
     * keeps its newer image.
     */
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        // Double check that we're still looking at the same image
        if (tag == tagProvider()) {
            imageView.setImageDrawable(resource)
        }
    }
}
