/*
 * Wraps an AlertDialog.Builder so that each subclass's dialog logs its show, dismiss, cancel and
 * button events, tagged with dialogType. Subclasses configure the builder, then show() creates a
 * fresh AlertDialog from it, applies cancelability and sets an isShowing flag that dismiss() and
 * the dismiss handler clear. For an Activity context, dismiss and cancel also reset
 * OneTimeClickListener for that activity.
 */
package app.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsHolder
import app.prefs.OneTimeClickListener

abstract class BaseDialog(val context: Context, val dialogType: String) {

    /**
     * Shared with subclasses. Each show() call builds a new dialog from the builder's current
     * settings, so changes made after show() only reach the next dialog.
     */
    @JvmField protected val builder = AlertDialog.Builder(context)
    var dialog: AlertDialog? = null
    /**
     * Guards show() against stacking a second dialog. It is set only after the platform show
     * returns without throwing.
     */
    private var isShowing: Boolean = false
    /**
     * Fixed at true here. Subclasses change cancelability by overriding isCancelable(), which
     * show() reads on every call.
     */
    private val isCancelable: Boolean = true

    init {
        // For an Activity context, this resets OneTimeClickListener; the platform dismisses
        // after a cancel, so a cancel can release twice. A dialog closed by back or a tap outside
        // is no longer showing either.
        builder.setOnDismissListener {
            setShowing(false)
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_DISMISS", context)
            (context as? Activity)?.let { activity ->
                OneTimeClickListener.resetActivity(activity)
            }
        }
        builder.setOnCancelListener {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_CANCEL", context)
            (context as? Activity)?.let { activity ->
                OneTimeClickListener.resetActivity(activity)
            }
        }
    }

    fun getBuilder(): AlertDialog.Builder = builder

    open fun isShowing(): Boolean = isShowing

    open fun isCancelable(): Boolean = isCancelable

    open fun setShowing(showing: Boolean) {
        isShowing = showing
    }

    open fun show(): Boolean {
        // Returns false without creating anything when a dialog is already marked showing or the
        // Activity is finishing. A non-Activity context skips the finishing check.
        if (!isShowing() && (context !is Activity || !context.isFinishing)) {
            return try {
                dialog = builder.create()
                val cancelable = isCancelable()
                dialog?.setCancelable(cancelable)
                // The same flag controls cancelling by the back button and by a touch outside the
                // dialog.
                dialog?.setCanceledOnTouchOutside(cancelable)
                dialog?.show()
                setShowing(true)
                AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_SHOW", context)
                true
            } catch (e: Exception) {
                AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_SHOW_EX", context)
                false
            }
        }
        return false
    }

    open fun dismiss() {
        try {
            // The flag is cleared before dismissing, so it is reset even if the platform dismiss
            // throws or no dialog was ever created.
            setShowing(false)
            dialog?.dismiss()
        } catch (t: Throwable) {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_DISMISS_EX", context)
        }
    }

    /**
     * The extension compiles to the same JVM signature as the member bindPositiveButton(TextView,
     * listener), so it needs its own JVM name.
     */
    @JvmName("bindPositiveButtonOf")
    fun TextView.bindPositiveButton(listener: View.OnClickListener) = bindPositiveButton(this, listener)

    fun bindPositiveButton(button: TextView, listener: View.OnClickListener) {
        // Logs before delegating, so the tag is recorded even if the listener throws.
        button.setOnClickListener(View.OnClickListener {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_POSITIVE", context)
            listener.onClick(it)
        })
    }

    /**
     * AlertDialog.Builder keeps only one dismiss listener, so this replaces the handler set in
     * init. Call it before show() so that the created dialog gets it.
     */
    fun addOnDismissListener(listener: DialogInterface.OnDismissListener) {
        builder.setOnDismissListener { di ->
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_DISMISS", context)
            (context as? Activity)?.let { activity ->
                OneTimeClickListener.resetActivity(activity)
            }
            listener.onDismiss(di)
        }
    }

    /**
     * The same replacement rule applies here: this replaces the cancel handler set in init, and it
     * must be called before show().
     */
    fun addOnCancelListener(listener: DialogInterface.OnCancelListener) {
        builder.setOnCancelListener { di ->
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_CANCEL", context)
            (context as? Activity)?.let { activity ->
                OneTimeClickListener.resetActivity(activity)
            }
            listener.onCancel(di)
        }
    }

    fun bindNegativeButton(button: View, listener: View.OnClickListener) {
        button.setOnClickListener {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_NEGATIVE", context)
            listener.onClick(it)
        }
    }

    fun bindCloseButton(button: ConstraintLayout, listener: View.OnClickListener) {
        button.setOnClickListener(CloseClickListener(this, listener))
    }

    /**
     * Logs the close tap under the owning dialog's dialogType, then passes the click on.
     */
    protected class CloseClickListener(
        private val baseDialog: BaseDialog,
        private val listener: View.OnClickListener
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            AnalyticsHolder.analytics?.logTagged(baseDialog.dialogType, "_DIALOG_X", baseDialog.context)
            this.listener.onClick(v)
        }
    }

}
