package app.autoclicker.dialog

import android.content.Context
import app.base.FancyErrorDialog
import app.base.FancyErrorViewModel

/**
 * Dialog for when auto clicker is detected
 *
 */
class AutoClickerDialog(context: Context, viewModel: FancyErrorViewModel) :
    FancyErrorDialog(context, viewModel, "AUTO_CLICKER_DIALOG") {
    /**
     * Shared by all instances, so only one auto clicker dialog shows at a time until it is
     * dismissed.
     */
    companion object {
        var shown = false
    }

    override fun dismiss() {
        super.dismiss()
        shown = false
    }

    /**
     * A dialog closed by back or a tap outside lets the next one show.
     */
    override fun setShowing(showing: Boolean) {
        super.setShowing(showing)
        if (!showing) shown = false
    }

    override fun show(): Boolean {
        if (shown) {
            return false
        }
        // Stays false when the dialog could not be shown.
        shown = super.show()
        return shown
    }
}
