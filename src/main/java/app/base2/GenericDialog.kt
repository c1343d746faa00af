/*
 * Builds a one-button message dialog on top of BaseDialog, with all setup done during
 * construction. The layout from the overridable createRootView is colored from the TelvoLio
 * palette and given its title and message text. Icons may be loaded beside the title and message,
 * and a content image may be loaded at a given size. The positive and close buttons are then
 * wired, and the configured root view is handed to the inherited builder. Every view lookup is
 * nullable, so a layout without one of the ids simply skips that step.
 */
package app.base2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import app.base.BaseDialog
import app.image2.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.pressable.IconButton
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * Generic dialog that shows a title and a message, and a positive button.
 * If the title is not provided it will be hidden.
 */
open class GenericDialog @JvmOverloads constructor(
    context: Context,
    dialogType: String,
    title: CharSequence,
    message: CharSequence,
    positiveString: CharSequence,
    listener: View.OnClickListener? = null,
    onDismissListener: DialogInterface.OnDismissListener? = null,
    onCancelListener: DialogInterface.OnCancelListener? = null,
    titleIconUrl: String? = null,
    messageIconUrl: String? = null,
    imageUrl: String? = null,
    size: Size? = null,
    boldParts: List<String>? = null,
    dismissOnClick: Boolean = true
) : BaseDialog(context, dialogType) {

    /**
     * The first access is at the top of init, so an overriding createRootView runs before the
     * subclass's own properties are initialized.
     */
    private val root by lazy { createRootView() }
    /**
     * Each lookup goes through root?, so a null root or a missing id leaves the property null, and
     * every later use is guarded by ?. or a null check.
     */
    private val titleView by lazy { root?.findViewById<TelvoLioTextView>(R.id.dialog_generic_title) }
    private val titleLine by lazy { root?.findViewById<View>(R.id.dialog_generic_title_line) }
    private val imageView by lazy { root?.findViewById<ImageView>(R.id.dialog_generic_content_image) }
    private val messageView by lazy { root?.findViewById<TelvoLioTextView>(R.id.dialog_generic_message) }
    private val messageLine by lazy { root?.findViewById<View>(R.id.dialog_generic_message_line) }
    private val closeButton by lazy { root?.findViewById<IconButton>(R.id.dialog_generic_x_button) }
    private val positiveButton by lazy { root?.findViewById<RoundButton>(R.id.dialog_generic_positive) }

    /**
     * Resolves each string resource id with context.getString and then delegates to the primary
     * constructor, so both paths run the same init block.
     */
    @JvmOverloads
    constructor(
        context: Context,
        dialogType: String,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveString: Int,
        listener: View.OnClickListener? = null,
        onDismissListener: DialogInterface.OnDismissListener? = null,
        onCancelListener: DialogInterface.OnCancelListener? = null,
        titleIconUrl: String? = null,
        messageIconUrl: String? = null,
        imageUrl: String? = null,
        size: Size? = null,
        boldParts: List<String>? = null,
        dismissOnClick: Boolean = true
    ) : this(
        context = context,
        dialogType = dialogType,
        title = context.getString(title),
        message = context.getString(message),
        positiveString = context.getString(positiveString),
        listener = listener,
        onDismissListener = onDismissListener,
        onCancelListener = onCancelListener,
        titleIconUrl = titleIconUrl,
        messageIconUrl = messageIconUrl,
        imageUrl = imageUrl,
        size = size,
        boldParts = boldParts,
        dismissOnClick = dismissOnClick
    )

    /**
     * Colors are applied even to views that the steps below may hide.
     */
    init {
        // colors
        root?.setBackgroundColor(TelvoLio.colors.background)
        titleView?.setTextColor(TelvoLio.colors.primaryText)
        titleLine?.setBackgroundColor(TelvoLio.colors.divider)

        messageView?.setTextColor(TelvoLio.colors.primaryText)
        messageLine?.setBackgroundColor(TelvoLio.colors.divider)

        // title
        if (title.isEmpty()) {
            // hide both if it's empty
            titleView?.visibility = View.GONE
            // The divider is hidden together with the title; the message gets no such empty check
            // and is always shown.
            titleLine?.visibility = View.GONE
        } else {
            titleView?.let { textView: TelvoLioTextView ->
                textView.text = title
                // The same boldParts list is applied to both the title and the message text.
                boldParts?.let {
                    textView.setBoldParts(it)
                }
                titleIconUrl?.let { url: String ->
                    // set title logo
                    val imageSize = textView.textSizeNoPadding
                    // The single-value override requests a square image whose side is the text
                    // size, so the icon matches the text height.
                    val options =
                        RequestOptions().override(imageSize)
                    // Glide delivers the loaded drawable through ImageLoader.DrawableTarget to
                    // this callback, which sets it as the text view's logo.
                    val onLoaded = { drawable: Drawable ->
                        textView.setLogo(drawable)
                    }
                    // software layer on older Android versions
                    if (Build.VERSION.SDK_INT < 23) {
                        // This applies only below API 23; newer versions keep their default layer
                        // type.
                        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    }
                    // The load is asynchronous and cross-fades in, so the title can appear first
                    // without its icon.
                    Glide.with(context)
                        .asDrawable()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(url)
                        .apply(options)
                        .into(ImageLoader.DrawableTarget(onLoaded))
                }
            }
        }

        // image:
        if (imageView != null) {
            // Both the URL and the size are required; otherwise the image view keeps its layout's
            // visibility. The size is in dp and is scaled by the display density, e.g. 100×50 at
            // density 2.0 requests 200×100 pixels.
            if (imageUrl != null && size != null) {
                // The !! is needed because a lazily delegated property cannot be smart-cast after
                // the null check.
                imageView!!.visibility = View.VISIBLE
                ImageLoader.instance.loadImage(
                    imageView!!,
                    imageUrl,
                    RequestOptions().override(
                        (size.width * context.resources.displayMetrics.density).toInt(),
                        (size.height * context.resources.displayMetrics.density).toInt()
                    )
                )
            }
        }

        // message
        messageView?.let { textView: TelvoLioTextView ->
            textView.text = message
            // The message repeats the title's bold-part and icon logic, with no empty-text check.
            boldParts?.let {
                textView.setBoldParts(it)
            }
            messageIconUrl?.let { url: String ->
                // set message logo
                val imageSize = textView.textSizeNoPadding
                val options =
                    RequestOptions().override(imageSize)
                val onLoaded = { drawable: Drawable ->
                    textView.setLogo(drawable)
                }
                // software layer on older Android versions
                if (Build.VERSION.SDK_INT < 23) {
                    textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                Glide.with(context)
                    .asDrawable()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .load(url)
                    .apply(options)
                    .into(ImageLoader.DrawableTarget(onLoaded))
            }
        }

        // positive button
        positiveButton?.let { roundButton: RoundButton ->
            roundButton.mainString = positiveString.toString()
            // The spinner's vertical insets are 15 dp converted to pixels, e.g. 45 px at density
            // 3.0.
            roundButton.setSpinnerSize(24)
            roundButton.setSpinnerColor(R.attr.colorAccent)
            roundButton.setSpinnerInsets(
                top = (15 * context.resources.displayMetrics.density).toInt(),
                bottom = (15 * context.resources.displayMetrics.density).toInt()
            )
            // This calls the public overload, which looks up positiveButton again rather than
            // using roundButton.
            bindPositiveButton(listener, dismissOnClick)
        }

        // close button
        closeButton?.let { iconButton: IconButton ->
            bindNegativeButton(iconButton) { dismiss() }
        }

        // dismiss/cancel listeners if any
        onDismissListener?.let { dismissListener: DialogInterface.OnDismissListener -> addOnDismissListener(dismissListener) }
        // Listeners are only registered when non-null; the close button's own handler just calls
        // dismiss().
        onCancelListener?.let { cancelListener: DialogInterface.OnCancelListener -> addOnCancelListener(cancelListener) }

        // This runs last, so the builder receives a root whose views are already filled in.
        builder.setView(root)
    }

    /**
     * Runs the listener first with the clicked view, then dismisses only when dismissOnClick is
     * true. With a null listener and dismissOnClick false, the click has no effect. If the layout
     * has no positive button, nothing is bound.
     */
    fun bindPositiveButton(
        listener: View.OnClickListener?,
        dismissOnClick: Boolean
    ) {
        positiveButton?.let { button: RoundButton ->
            bindPositiveButton(button) {
                listener?.onClick(it)
                if (dismissOnClick) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Subclasses may return another layout; the view lookups then depend on it keeping the same
     * ids, and a null return leaves every view null.
     */
    open fun createRootView(): View? {
        return View.inflate(context, R.layout.telvolio_dialog_simple, null)
    }
}
