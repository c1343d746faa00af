/*
 * Wraps Glide loading for image views and other targets. It builds asset URLs from ids and image
 * formats, loads them with a cross-fade and an error drawable, and stops early when the view's
 * Activity is finishing. Loading several URLs at once creates one target per URL over shared
 * arrays and a shared AtomicBoolean, so the targets can together choose one bitmap. The checked
 * variants compare a current URL or key at delivery time and drop results that no longer match.
 */
package app.image2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.drawable.DrawableCompat
import app.image.DrawablePredicate
import app.util.createDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import java.util.concurrent.atomic.AtomicBoolean

object ImageLoader {
    /**
     * Gives Java callers the singleton as a static field and through a getter; both return the
     * same object.
     */
    @JvmField val instance: ImageLoader = this
    fun getInstance(): ImageLoader = this


    /**
     * Each URL gets its own ImageBlurTarget. The targets share the arrays created here, with one
     * slot per URL index, and the final bitmap is chosen only once every slot is filled. An empty
     * list starts no load.
     */
    fun loadBlurredUrls(imageView: ImageView, urls: List<String>, ratio: Float, tolerance: Int, flags: Int = 0, onReady: ((Bitmap?) -> Unit)? = null) {
        val widths = FloatArray(urls.size)
        val heights = FloatArray(urls.size)
        val bitmaps = arrayOfNulls<Bitmap>(urls.size)
        val loaded = AtomicBoolean(false)
        // A context that is not an Activity casts to null and still loads; only a finishing
        // Activity skips the load.
        if ((imageView.context as? Activity)?.isFinishing != true) {
            for (i in urls.indices) {
                Glide.with(imageView.context)
                    .load(urls[i])
                    .into(ImageBlurTarget(loaded, widths, i, heights, bitmaps, ratio, tolerance, flags, imageView, onReady))
            }
        }
    }

    fun loadImage(imageView: ImageView, imageId: String, requestOptions: RequestOptions = RequestOptions()) {
        loadUrl(imageView, imageUrl(imageId), requestOptions)
    }

    fun loadUrl(imageView: ImageView, url: String, requestOptions: RequestOptions = RequestOptions()) {
        // The view is cleared first, so an old image is not shown while the new request runs, or
        // after an early return.
        imageView.setImageDrawable(null)
        if ((imageView.context as? Activity)?.isFinishing == true) return
        Glide.with(imageView.context)
            .asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
            .load(url)
            .listener(LayerTypeListener())
            .apply(requestOptions)
            .error(R.drawable.telvolio_default_loader)
            .into(imageView)
    }

    /**
     * The extension comes from ImageFormat.value and is appended straight after the id; the
     * default format is SVG.
     */
    fun imageUrl(imageId: String, format: ImageFormat = ImageFormat.SVG): String = "https://assets.example/assets/tp/images/$imageId${format.value}"

    enum class ImageFormat(val value: String) {
        SVG(".svg"),
        PNG(".png"),
        GIF(".gif")
    }

    /**
     * Drawable URLs always use the SVG extension.
     */
    fun drawableUrl(drawableId: String): String = "https://assets.example/assets/tp/drawables/$drawableId${ImageFormat.SVG.value}"

    fun loadIcon(imageView: ImageView, url: String) = loadUrl(imageView, url)

    fun loadDrawable(imageView: ImageView, drawableId: String, requestOptions: RequestOptions = RequestOptions()) {
        loadUrl(imageView, drawableUrl(drawableId), requestOptions)
    }

    fun loadDrawable(context: Context, url: String, view: View?, requestOptions: RequestOptions, callback: (Drawable) -> Unit) {
        // On API levels below 23, the given view is switched to a software layer before the load
        // starts.
        if (Build.VERSION.SDK_INT < 23) view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        Glide.with(context)
            .asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
            .load(url)
            .apply(requestOptions)
            .into(object : CustomTarget<Drawable>() {
                // Clearing does nothing, and the callback runs only when a drawable arrives, so a
                // failed load never calls it.
                override fun onLoadCleared(placeholder: Drawable?) = Unit
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = callback(resource)
            })
    }

    fun showRating(context: Context, linearLayout: LinearLayout, rating: Double) {
        linearLayout.removeAllViews()
        // Draws five stars. Example: a rating of 3.5 gives full stars for i 0 to 2 (3.5 >= i+1), a
        // half star for i 3 (3.5 > 3) and an empty star for i 4.
        for (i in 0..4) {
            val imageView = ImageView(context)
            linearLayout.addView(imageView)
            // Adds an end padding of 3dp to every star but the last, using the screen density.
            if (i < 4) imageView.setPaddingRelative(0, 0, (context.resources.displayMetrics.density * 3).toInt(), 0)
            val resId = when {
                rating >= (i + 1) -> R.drawable.telvolio_icon_star_full
                rating > i -> R.drawable.telvolio_icon_star_half
                else -> R.drawable.telvolio_icon_star_empty
            }
            // Throws if the star drawable cannot be created.
            val star = createDrawable(context, resId)!!
            DrawableCompat.setTint(star, TelvoLio.colors.accent)
            imageView.setImageDrawable(star)
        }
    }

    @JvmOverloads
    fun loadWithChecks(context: Context, imageAware: DrawablePredicate, url: String, urlCheck: (() -> String)? = null, onLoaded: (() -> Unit)? = null) {
        // Empties the target before the checks, so even a skipped load leaves no stale image.
        imageAware.showDrawable(null)
        val activity = context as? Activity
        // Unlike loadUrl, this also skips an Activity that is already destroyed.
        if (activity?.isFinishing == true || activity?.isDestroyed == true) return
        Glide.with(context)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    imageAware.showDrawable(null)
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // When urlCheck is given, the drawable is shown only if it still returns this
                    // URL. A view that has since been rebound to another URL keeps its newer
                    // image.
                    if (urlCheck == null || urlCheck() == url) {
                        onLoaded?.invoke()
                        imageAware.showDrawable(resource)
                    }
                }
            })
    }

    /**
     * Loads every URL in urlList into a BitmapGridTarget. The targets share the arrays and the
     * loaded flag, and they report through onReady and onDone.
     */
    fun loadBlurredChecked(
        imageAware: RoundCornerShrinkable,
        urlList: List<String>,
        ratio: Float,
        tolerance: Int,
        preCheck: String,
        postCheck: () -> String,
        onComplete: (String) -> Unit,
        onCancel: () -> Unit
    ) {
        imageAware.showDrawable(null)
        val onReady: (String?, Bitmap?) -> Unit = { key: String?, bitmap: Bitmap? ->
            if (preCheck == postCheck()) {
                if (key != null) onComplete(key)
                imageAware.setBackgroundBitmap(bitmap)
            }
        }
        // Handler() binds to the looper of the thread that calls loadBlurredChecked, so onCancel
        // runs on that thread 200 ms after onDone.
        val onDone: () -> Unit = { Handler().postDelayed({ onCancel() }, 200L) }
        val widths = FloatArray(urlList.size)
        val heights = FloatArray(urlList.size)
        val bitmaps = arrayOfNulls<Bitmap>(urlList.size)
        val loaded = AtomicBoolean(false)
        if ((imageAware.context as? Activity)?.isFinishing != true) {
            for (i in urlList.indices) {
                Glide.with(imageAware.context)
                    .load(urlList[i])
                    .into(BitmapGridTarget(loaded, widths, i, heights, bitmaps, ratio, tolerance, onReady, urlList, imageAware, onDone))
            }
        }
    }

    /**
     * Returns null if the loader drawable cannot be created; otherwise the drawable is tinted with
     * the theme accent colour.
     */
    fun loaderDrawable(context: Context): Drawable? = createDrawable(context, R.drawable.telvolio_loader)?.apply { setTint(TelvoLio.colors.accent) }


    /**
     * Hands the loaded drawable to callback.
     */
    class DrawableTarget(private val callback: (Drawable) -> Any?) : CustomTarget<Drawable>() {
        /**
         * Clearing is ignored, so whatever the callback did with the drawable stays in place.
         */
        override fun onLoadCleared(placeholder: Drawable?) = Unit
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            callback(resource)
        }
    }

    /**
     * Hands the loaded drawable to card only while urlProvider still gives initialUrl, so a
     * recycled view drops a stale load; a cleared load empties card.
     */
    class ImageAwareTarget(
        private val urlProvider: (() -> String)?,
        private val initialUrl: String,
        private val onImageLoaded: (() -> Unit)?,
        private val card: DrawablePredicate
    ) : CustomTarget<Drawable>() {
        override fun onLoadCleared(placeholder: Drawable?) {
            card.showDrawable(null)
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            if (urlProvider == null || urlProvider.invoke() == initialUrl) {
                onImageLoaded?.invoke()
                card.showDrawable(resource)
            }
        }
    }
}
