/*
 * Supplies the text, colors and icon for an error-style dialog about auto-clicker detection by
 * implementing FancyErrorViewModel, so a shared dialog can read everything through getters.
 * Strings are resolved from resources once, at construction, while getBody builds a new spannable
 * on each call. Colors are read from TelvoLio.colors on each getter call, so they follow whatever
 * palette is current when the dialog asks for them.
 */
package app.base2

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.base.FancyErrorViewModel
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity

class AutoClickerDialogContent(
    private val context: Context,
) : FancyErrorViewModel {
    private val title = context.getString(R.string.telvolio_autoclicker_dialog_title)
    /**
     * Links are applied in two passes: the terms phrase is linked inside the body message first,
     * then the support phrase is linked in that already-spanned result, so both links end up in
     * one string with the same dark-button color.
     */
    private fun buildBody(): SpannableString {
        val onTermsClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.logEvent("FOOTER_TERMS")
                // The safe cast below applies the fade transition only when the context is an
                // Activity; other contexts open the page without it.
                context.startActivity(TelvoLioWebActivity.termsIntent(context))
                (context as? Activity)?.overridePendingTransition(
                    R.anim.telvolio_fade_in,
                    R.anim.telvolio_nothing
                )
            }
        }
        val message = context.getString(R.string.telvolio_autoclicker_dialog_body)
        val terms = context.getString(R.string.telvolio_terms_of_use)
        val linked = SpanFormatter.linkify(message, terms, onTermsClick, ContextCompat.getColor(context, R.color.telvolio_darkButton))

        val onSupportClick = object : ClickableSpan() {
            override fun onClick(view: View) {
                context.logEvent("FOOTER_SUPPORT")
                // Unlike the terms link, no transition override follows this start.
                context.startActivity(TelvoLioWebActivity.supportIntent(context))
            }
        }
        val support = context.getString(R.string.telvolio_fancy_error_dialog_support)

        return SpanFormatter.linkify(linked, support, onSupportClick, ContextCompat.getColor(context, R.color.telvolio_darkButton))
    }

    private val positiveText = context.getString(R.string.telvolio_dialog_got_it)
    private val copyTitle = context.getString(R.string.telvolio_fancy_error_dialog_copy_error)
    private val copyLabel = context.getString(R.string.telvolio_fancy_error_dialog_copy_error_label)
    private val copyValue = "1480–658584"
    private val toastMessage = context.getString(R.string.telvolio_fancy_error_dialog_copy_error_message)

    override fun getBackgroundColor() = TelvoLio.colors.background
    override fun getTitleColor() = TelvoLio.colors.primaryText
    override fun getBodyColor() = TelvoLio.colors.secondaryText2
    override fun getPositiveTextColor() = TelvoLio.colors.buttonBackground
    override fun getTitleLineColor() = TelvoLio.colors.divider
    override fun getCopyBackgroundColor() = TelvoLio.colors.divider
    override fun getCopyTitleColor() = TelvoLio.colors.primaryText
    override fun getCopyCodeColor() = TelvoLio.colors.secondaryText

    override fun getTitle() = title
    override fun getBody() = buildBody()
    override fun getPositiveText() = positiveText
    override fun getCopyTitle() = copyTitle
    override fun getCopyLabel() = copyLabel
    override fun getCopyValue() = copyValue
    override fun getToastMessage() = toastMessage

    /**
     * The icon is looked up by the name CopyIcon through ImageLoader rather than from a drawable
     * resource.
     */
    override fun loadIcon(view: ImageView) {
        ImageLoader.loadImage(view, "CopyIcon")
    }
}
