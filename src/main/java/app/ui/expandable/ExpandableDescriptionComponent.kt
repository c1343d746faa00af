/*
 * Inflates an expandable description block into a container and binds a state to it. The title and
 * initial text are always set, a tap on the clickable area toggles the extra text and swaps the
 * more-info label, and an optional image URL is loaded by Glide as a logo on the initial text.
 * Views are looked up lazily from root, so bind is where they are first found.
 */
package app.ui.expandable

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.image2.ImageLoader.DrawableTarget
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * Clickable expandable description component with an initial text view and
 * additional text view to show when the user taps.
 *
 * Also supports setting a drawable that appears with the initial text view.
 */
open class ExpandableDescriptionComponent(container: ViewGroup) {

    /**
     * With attachToRoot set to true, inflate returns the container itself, so root is the
     * container and the lookups below search all of it.
     */
    val root: View =
        LayoutInflater.from(container.context).inflate(R.layout.telvolio_component_expandable_description, container, true)

    private val titleView by lazy { root.findViewById<TextView>(R.id.expandable_description_title) }
    private val initialText by lazy { root.findViewById<TelvoLioTextView>(R.id.expandable_description_text_init) }
    private val extraText by lazy { root.findViewById<TextView>(R.id.expandable_description_text_extra) }
    private val clickable by lazy { root.findViewById<ViewGroup>(R.id.expandable_description_clickable) }
    private val moreInfoText by lazy { root.findViewById<TextView>(R.id.expandable_description_more_info) }

    open fun bind(state: ExpandableDescriptionComponentState) {
        titleView.setTextColor(TelvoLio.colors.primaryText)
        initialText.setTextColor(TelvoLio.colors.primaryText)
        extraText.setTextColor(TelvoLio.colors.primaryText)
        moreInfoText.setTextColor(TelvoLio.colors.accent)
        titleView.text = state.title
        initialText.text = state.initialDesc
        extraText.text = state.extraDesc
        clickable.setOnClickListener {
            // Only GONE counts as collapsed; any other visibility is treated as expanded, and the
            // tap hides the extra text.
            if (extraText.visibility == View.GONE) {
                extraText.visibility = View.VISIBLE
                moreInfoText.text = root.context.getString(R.string.telvolio_show_less)
            } else {
                extraText.visibility = View.GONE
                moreInfoText.text = root.context.getString(R.string.telvolio_more_info)
            }
        }
        if (state.initExpand) {
            // Cleared on the state so the forced expansion happens once; later binds with the same
            // state keep whatever visibility the view already has.
            state.initExpand = false
            extraText.visibility = View.VISIBLE
            moreInfoText.text = root.context.getString(R.string.telvolio_show_less)
        }
        if (state.descDrawableUrl.isNotEmpty()) {
            val context = root.context
            val url = state.descDrawableUrl
            // Overrides both width and height with the initial text's size, so the image is
            // requested as a square matching the text.
            val requestOptions = RequestOptions().override(initialText.textSizeNoPadding)
            val onDrawableLoaded: (Drawable) -> Unit = {
                initialText.setLogo(it)
            }
            // Older platforms need software rendering for the drawable to show correctly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                initialText.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            Glide.with(context).asDrawable().transition(DrawableTransitionOptions.withCrossFade()).load(url)
                .apply(requestOptions).into(DrawableTarget(onDrawableLoaded))
        }
    }
}
