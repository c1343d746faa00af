/*
 * Builds a modal error dialog from an inflated layout. The constructor does all the work: it
 * colors the views, loads the header animation, builds the message text and binds the OK button.
 * It then attaches the view to the builder, shows the dialog and reports the error to analytics.
 * Every instance reads and writes one companion flag as its showing state. That flag tells whether
 * any error dialog is up.
 */
package app.base2

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.analytics.AnalyticsHolder
import app.base.BaseDialog
import app.prefs.SpanFormatter
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import kotlin.properties.Delegates
import pl.droidsonroids.gif.GifDrawable

internal class ErrorDialog(
    context: Context,
    code: String?,
    message: String?,
    errorCode: Int?,
    private val closeable: Boolean = true,
    animated: Boolean = true,
    okAction: (() -> Unit)? = null
) : BaseDialog(context, "ERROR") {

    // Reads and writes the flag that every error dialog shares
    override fun isShowing(): Boolean = anyShowing
    override fun setShowing(showing: Boolean) {
        anyShowing = showing
    }

    private val rootView =
        View.inflate(context, R.layout.telvolio_dialog_error, null)
    private val headerGif: ImageView? =
        rootView?.findViewById(R.id.telvolio_error_dialog_header_gif)
    private val titleView: TelvoLioTextView? =
        rootView?.findViewById(R.id.telvolio_error_dialog_title)
    private val messageView: TelvoLioTextView? =
        rootView?.findViewById(R.id.telvolio_error_generic_message)
    private val okButton: TextView? =
        rootView?.findViewById(R.id.telvolio_error_dialog_ok)

    /**
     * The views must be filled in before builder.setView and show. The error is reported only
     * after the dialog has been shown.
     */
    init {
        applyColors()
        loadHeaderGif(animated)
        setMessage(message, code, errorCode)
        setOkAction(okAction)
        builder.setView(rootView)
        show()
        AnalyticsHolder.analytics?.reportError(context, code, message, errorCode, null, true)
    }

    private fun setMessage(message: String?, code: String?, errorCode: Int?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            messageView?.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }
        // A null message falls back to the default string resource. The text is then shortened by
        // SpanFormatter before the code suffix is appended.
        var errorText = SpanFormatter.instance.ellipsize(message ?: context.getString(R.string.telvolio_error_dialog_default_message), 500, 12)
        // The code suffix is added only when both code and errorCode are present. Otherwise only
        // the message is shown.
        if (code != null && errorCode != null) {
            // Id built from the char codes of the first three upper-cased characters of the code
            var id = ""
            // For code "ab1" and errorCode 42, the characters become 65, 66 and 49, so id is
            // "656649" and the placeholder gets "42-656649". A code of "x" gives "42-88", and an
            // empty code gives "42-".
            for (i in 0 until minOf(code.length, 3)) {
                id += code[i].uppercaseChar().code
            }
            errorText += " ${
                SpanFormatter.instance.fillPlaceholder(
                    context.getString(R.string.telvolio_error_dialog_code),
                    "$errorCode-$id"
                )
            }"
        }
        // The text is parsed as HTML, and the link movement method makes any links in it
        // clickable.
        messageView?.text = HtmlCompat.fromHtml(errorText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        messageView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun loadHeaderGif(animated: Boolean) {
        val gifDrawable = GifDrawable(context.resources, R.drawable.telvolio_animated_white_x)
        // When not animated, one frame is taken from the GIF and shown as a still bitmap instead
        // of the running drawable.
        if (animated) headerGif?.setImageDrawable(gifDrawable) else headerGif?.setImageBitmap(gifDrawable.seekToFrameAndGet(gifDrawable.numberOfFrames))
    }

    /**
     * When closeable is false, the dialog reports itself as not cancelable.
     */
    override fun isCancelable(): Boolean = closeable

    private fun applyColors() {
        rootView?.setBackgroundColor(TelvoLio.colors.background)
        titleView?.setTextColor(TelvoLio.colors.primaryText)
        messageView?.setTextColor(TelvoLio.colors.primaryText)
    }

    private fun setOkAction(action: (() -> Unit)?) {
        okButton?.bindPositiveButton(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog is dismissed before the caller's action runs, and a null action only
                // dismisses it.
                dismiss()
                action?.invoke()
            }
        })
    }

    companion object {

        /**
         * This lives in the companion, so one flag is shared by all instances and lasts beyond any
         * single dialog.
         */
        var anyShowing = false

    }

}
