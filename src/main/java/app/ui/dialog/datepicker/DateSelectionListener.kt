/*
 * Callback for the chosen date and for the closing of the picker.
 */
package app.ui.dialog.datepicker

interface DateSelectionListener {

    fun onDateSelected(day: Int, month: Int, year: Int)

    fun onPickerClosed()

}
