/*
 * Passes the dialog's current gender to its onSelect callback, then dismisses the dialog.
 */
package app.base2

import android.view.View

internal class GenderClickListener(private val dialog: GenderPickerDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.onSelect(dialog.gender)
        dialog.dismiss()
    }
}
