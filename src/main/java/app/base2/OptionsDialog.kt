/*
 * Builds a two-button confirm dialog whose layout and views are obtained eagerly in property
 * initializers. The init block then applies colors, then text, then click handlers, and finally
 * passes the root to the inherited builder. Each button runs its optional callback and then
 * dismisses the dialog. messageView is public so callers can change the message view after
 * construction.
 */
package app.base2

import android.content.Context
import android.view.View
import android.widget.TextView
import app.base.BaseDialog
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * Generic dialog that can show a title, a message and a positive and negative button.
 */
open class OptionsDialog(
    context: Context,
    type: String,
    private val title: CharSequence,
    private val message: CharSequence,
    private val positiveText: CharSequence,
    private val negativeText: CharSequence,
    private val positiveCallback: (() -> Unit)? = null,
    private val negativeCallback: (() -> Unit)? = null
) : BaseDialog(context, type) {

    private val root = View.inflate(context, R.layout.telvolio_dialog_options, null)
    private val titleView = root.findViewById<TextView>(R.id.telvolio_options_dialog_title)
    private val titleLine = root.findViewById<View>(R.id.telvolio_options_dialog_title_line)
    /**
     * Its explicit non-null type makes construction fail if the layout has no such id, whereas the
     * other views stay platform-typed.
     */
    val messageView: TextView = root.findViewById<TextView>(R.id.telvolio_options_dialog_message)
    private val positiveButton = root.findViewById<TextView>(R.id.telvolio_options_dialog_positive)
    private val negativeButton = root.findViewById<TextView>(R.id.telvolio_options_dialog_negative)

    /**
     * The property initializers above run before this block, so every view exists when it is
     * configured here.
     */
    init {
        applyColors()
        bindText()
        bindClicks()
        builder.setView(root)
    }

    /**
     * In both handlers the callback runs before dismiss(), and a null callback still dismisses the
     * dialog.
     */
    private fun bindClicks() {
        bindPositiveButton(positiveButton) {
            positiveCallback?.invoke()
            dismiss()
        }
        bindNegativeButton(negativeButton) {
            negativeCallback?.invoke()
            dismiss()
        }
    }

    private fun applyColors() {
        root.setBackgroundColor(TelvoLio.colors.background)
        titleView.setTextColor(TelvoLio.colors.primaryText)
        titleLine.setBackgroundColor(TelvoLio.colors.divider)
        // The message uses secondaryText2, while the title uses primaryText and the negative
        // button secondaryText.
        messageView.setTextColor(TelvoLio.colors.secondaryText2)
        positiveButton.setTextColor(TelvoLio.colors.buttonBackground)
        negativeButton.setTextColor(TelvoLio.colors.secondaryText)
    }

    private fun bindText() {
        titleView.text = title
        messageView.text = message
        positiveButton.text = positiveText
        negativeButton.text = negativeText
    }
}
