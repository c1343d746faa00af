/*
 * Builds an install instructions dialog by inflating its layout, coloring its views from the
 * TelvoLio palette and filling a numbered list from one string resource. All setup runs in the
 * init block, which hands the finished view to the inherited builder as its last step. Each button
 * forwards its click to the optional caller listener and then dismisses the dialog.
 */
package app.base2

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import app.base.BaseDialog
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.NumberedListTextView

/**
 * Provides installation instructions, shown as a numbered list.
 */
class InstallDialog(
    context: Context,
    onPositiveClick: OnClickListener? = null,
    onNegativeClick: OnClickListener? = null,
    onDismiss: DialogInterface.OnDismissListener? = null,
    onCancel: DialogInterface.OnCancelListener? = null
) : BaseDialog(context, "INSTALL") {

    /**
     * Inflated with no parent, and every view lookup below uses safe calls, so a view missing from
     * the layout is skipped rather than causing a failure.
     */
    val dialogView: View? = View.inflate(context, R.layout.telvolio_dialog_install, null)

    init {
        val title = dialogView?.findViewById<TextView>(R.id.telvolio_install_dialog_title)
        val titleLine = dialogView?.findViewById<View>(R.id.telvolio_install_dialog_title_line)
        val list =
            dialogView?.findViewById<NumberedListTextView>(R.id.telvolio_install_dialog_list)
        val positiveButton =
            dialogView?.findViewById<TextView>(R.id.telvolio_install_dialog_positive)
        val negativeButton =
            dialogView?.findViewById<TextView>(R.id.telvolio_install_dialog_negative)

        // Colors are read from TelvoLio.colors when the dialog is constructed.
        dialogView?.setBackgroundColor(TelvoLio.colors.background)
        title?.setTextColor(TelvoLio.colors.primaryText)
        titleLine?.setBackgroundColor(TelvoLio.colors.divider)
        positiveButton?.setTextColor(TelvoLio.colors.accent)
        negativeButton?.setTextColor(TelvoLio.colors.secondaryText)

        // The message is split into list entries at each "<number>. " marker.
        val listEntries =
            context.getString(R.string.telvolio_install_dialog_message).split("""\s*[0-9]+\. """.toRegex())
        list?.addEntries(listEntries)

        // The caller's listener runs before dismiss; with no listener given, the button only
        // dismisses the dialog.
        positiveButton?.run {
            bindPositiveButton(this, object : OnClickListener {
                override fun onClick(view: View) {
                    onPositiveClick?.onClick(view)
                    dismiss()
                }
            })
        }
        negativeButton?.run {
            bindNegativeButton(this, object : OnClickListener {
                override fun onClick(view: View) {
                    onNegativeClick?.onClick(view)
                    dismiss()
                }
            })
        }
        // Dismiss and cancel listeners are registered only when they are supplied.
        onDismiss?.run {
            addOnDismissListener(this)
        }
        onCancel?.run {
            addOnCancelListener(this)
        }

        // Passes the configured view to the inherited builder as the dialog content, after all
        // styling and binding are done.
        builder.setView(dialogView)
    }
}
