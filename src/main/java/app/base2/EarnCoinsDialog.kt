/*
 * Builds a two-item dialog that explains ways to earn the host app's currency, using an inflated
 * layout whose views are looked up once as properties. Construction runs a fixed sequence: themed
 * colors, text with the currency and app names filled in, remote images, click handling, and
 * finally handing the root view to the inherited builder. The property initializers run before the
 * init block because they are declared above it, so every view reference is ready when the steps
 * run. The positive and close buttons both end in dismiss, and an optional dismiss listener is
 * attached to observe that.
 */
package app.base2

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.ImageView
import app.base.BaseDialog
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.pressable.IconButton
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import java.util.Locale

class EarnCoinsDialog(
    context: Context,
    private val positiveClickListener: View.OnClickListener?,
    private val dismissListener: DialogInterface.OnDismissListener?,
) : BaseDialog(context, "EARN_COINS") {
    /**
     * Inflated with a null parent, so the layout has no container until bindViews passes it to the
     * builder.
     */
    private val rootView = View.inflate(context, R.layout.telvolio_dialog_earn_coins, null)
    private val titleView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_title)
    private val titleLine = rootView.findViewById<View>(R.id.telvolio_earn_coins_dialog_title_line)
    private val item1NumberView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item1_number)
    private val item1ImageView = rootView.findViewById<ImageView>(R.id.telvolio_earn_coins_dialog_item1_image)
    private val item1TitleView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item1_title)
    private val item1BodyView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item1_body)
    private val item2NumberView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item2_number)
    private val item2ImageView = rootView.findViewById<ImageView>(R.id.telvolio_earn_coins_dialog_item2_image)
    private val item2TitleView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item2_title)
    private val item2BodyView = rootView.findViewById<TelvoLioTextView>(R.id.telvolio_earn_coins_dialog_item2_body)
    private val contentsLine = rootView.findViewById<View>(R.id.telvolio_earn_coins_dialog_contents_line)
    private val positiveButton = rootView.findViewById<RoundButton>(R.id.telvolio_earn_coins_dialog_positive)
    private val closeButton = rootView.findViewById<IconButton>(R.id.telvolio_earn_coins_dialog_x_button)

    init {
        // Every step works on rootView's children, and setView comes last, so the view is fully
        // set up before the builder receives it.
        applyColors()
        bindText()
        loadImages()
        bindClickListeners()
        bindViews()
    }

    private fun applyColors() {
        rootView.setBackgroundColor(TelvoLio.colors.background)
        titleView.setTextColor(TelvoLio.colors.primaryText)
        titleLine.setBackgroundColor(TelvoLio.colors.divider)
        item1NumberView.setTextColor(TelvoLio.colors.primaryText)
        item1TitleView.setTextColor(TelvoLio.colors.primaryText)
        item1BodyView.setTextColor(TelvoLio.colors.primaryText)
        item2NumberView.setTextColor(TelvoLio.colors.primaryText)
        item2TitleView.setTextColor(TelvoLio.colors.primaryText)
        item2BodyView.setTextColor(TelvoLio.colors.primaryText)
        contentsLine.setBackgroundColor(TelvoLio.colors.divider)
    }

    private fun bindClickListeners() {
        // The caller's listener runs first with the clicked view, then the dialog closes; a null
        // listener leaves only the dismiss.
        bindPositiveButton(positiveButton) {
            positiveClickListener?.onClick(it)
            dismiss()
        }
        // Registered only when a listener was passed; both buttons below close the dialog through
        // dismiss.
        dismissListener?.let { addOnDismissListener(it) }
        closeButton.setOnClickListener(BaseDialog.CloseClickListener(this) {
            dismiss()
        })
    }

    private fun bindViews() {
        builder.setView(rootView)
    }

    private fun loadImages() {
        val pngFormat = ImageLoader.ImageFormat.PNG
        ImageLoader.loadUrl(item1ImageView, ImageLoader.imageUrl("PurpleCircles", pngFormat))
        ImageLoader.loadUrl(item2ImageView, ImageLoader.imageUrl("GameTimeIcon", pngFormat))
    }

    private fun bindText() {
        // The title placeholder gets the currency name upper-cased with the device's default
        // locale, so a currency named Coins appears as COINS while the bodies below keep the
        // original casing.
        val title = SpanFormatter.fillPlaceholder(
            context.getString(R.string.telvolio_earn_coins_dialog_title),
            TelvoLio.currencyName.uppercase(Locale.getDefault())
        )
        titleView.text = title

        item1BodyView.text = SpanFormatter.fillPlaceholder(
            context.getString(R.string.telvolio_earn_coins_dialog_item1_body),
            TelvoLio.currencyName
        )
        // The bold phrases come from their own string resources and are applied after the body
        // text has been filled in.
        item1BodyView.setBoldParts(listOf(
            context.getString(R.string.telvolio_earn_coins_dialog_item1_body_bold1),
            context.getString(R.string.telvolio_earn_coins_dialog_item1_body_bold2),
        ))

        // Two values are filled in list order: the currency name first, then the host app name.
        item2BodyView.text = SpanFormatter.fillPlaceholders(
            context.getString(R.string.telvolio_earn_coins_dialog_item2_body),
            listOf(TelvoLio.currencyName, TelvoLio.getHostAppName(context))
        )
        item2BodyView.setBoldParts(listOf(
            context.getString(R.string.telvolio_earn_coins_dialog_item2_body_bold1),
        ))
        val url = TelvoLio.currencyIcon
        // Software rendering for the loaded drawable below API 23
        if (Build.VERSION.SDK_INT < 23) {
            item2BodyView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The currency icon is fetched with Glide, scoped to the dialog's context, sized to the
        // body text size without padding, and cross-faded in; it is handed to setLogo on the body
        // view once ready.
        Glide.with(context)
            .asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
            .load(url)
            .apply(RequestOptions().override(item2BodyView.textSizeNoPadding))
            .into(ImageLoader.DrawableTarget(item2BodyView::setLogo))
    }
}
