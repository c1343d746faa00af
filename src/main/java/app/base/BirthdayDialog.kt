/*
 * Birthday date picker dialog with day, month and year wheels, styled from a DialogStyle. The
 * constructor colors the views, sets the text, wires the buttons and initializes the pickers, then
 * attaches the inflated layout to the builder. The positive button turns the centered wheel
 * positions into a date and passes it to the listener only if it is valid. Either button dismisses
 * the dialog.
 */
package app.base

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui.dialog.datepicker.DatePickerBase
import com.brinetia.common.views.SlowRecyclerView
import com.brinetia.telvolio.R
import java.util.Calendar

class BirthdayDialog(context: Context, private val style: DialogStyle) : DatePickerBase(context, style.getTextColor()) {

    /**
     * Age bounds in years: year wheel position 1 maps to maxAge years before the current year, and
     * minAge drives the validity check.
     */
    internal val minAge = 13
    internal val maxAge = 100

    private val view = View.inflate(context, R.layout.common_dialog_birthday, null)

    private val titleView = view.findViewById<TextView>(R.id.common_birthday_dialog_title)
    private val positiveButton = view.findViewById<TextView>(R.id.common_birthday_dialog_positive)
    private val negativeButton = view.findViewById<TextView>(R.id.common_birthday_dialog_negative)
    internal val dayScroll = view.findViewById<SlowRecyclerView>(R.id.common_birthday_dialog_day_scroll)
    internal val monthScroll = view.findViewById<SlowRecyclerView>(R.id.common_birthday_dialog_month_scroll)
    internal val yearScroll = view.findViewById<SlowRecyclerView>(R.id.common_birthday_dialog_year_scroll)

    init {
        applyColors()
        bindText()
        bindButtons()
        initPickers()

        builder.setView(view)
    }

    private fun bindButtons() {
        bindPositiveButton(positiveButton) {
            val selectedDay = getCenteredPosition(dayManager)
            val selectedMonth = getCenteredPosition(monthManager)
            val selectedYear = getCenteredPosition(yearManager)

            // Wheel positions are 1-based. With current year Y, year position 1 gives Y - 100 and
            // position 88 gives Y - 13. Month position 1 gives 0, matching Calendar's zero-based
            // months.
            val year = Calendar.getInstance().get(Calendar.YEAR) - maxAge + (selectedYear - 1)
            val month = selectedMonth - 1
            // past the minimum age any real date is accepted; otherwise only the minimum age's year,
            // whose month may not be later than this month and day not later than today (at most
            // the 28th in February)
            val validDate = Calendar.getInstance().let { today ->

                if (today.get(Calendar.YEAR) - year > minAge) {
                    selectedDay <= getDaysInMonth(month, year)
                } else {
                    val currentMonth = today.get(Calendar.MONTH) + 1

                    val maxDayCount = when {
                        (month < today.get(Calendar.MONTH)) -> getDaysInMonth(month, year)
                        currentMonth != 2 -> today.get(Calendar.DATE)
                        today.get(Calendar.DATE) <= 28 -> today.get(Calendar.DATE)
                        else -> 28
                    }

                    // Example with today as day 10 of month index 4 (currentMonth 5), in a year
                    // exactly minAge back: month 2 allows its full length, month 4 allows up to
                    // day 10, and month 5 fails month < currentMonth. A year less than minAge back
                    // fails the equality.
                    today.get(Calendar.YEAR) - year == minAge && selectedDay <= maxDayCount && month < currentMonth
                }
            }

            // An invalid pick still closes the dialog, but no listener method is called.
            if (validDate) {
                listener?.onDateSelected(selectedDay, month, year)
            }
            dismiss()
        }

        // Cancel reports onPickerClosed instead of a date.
        bindNegativeButton(negativeButton) {
            listener?.onPickerClosed()
            dismiss()
        }
    }

    private fun applyColors() {
        view.setBackgroundColor(style.getBackgroundColor())
        titleView.setTextColor(style.getTextColor())

        // The top and bottom bars of each wheel share the style's bar color.
        listOf(
            R.id.common_birthday_dialog_day_top_bar,
            R.id.common_birthday_dialog_day_bottom_bar,
            R.id.common_birthday_dialog_month_top_bar,
            R.id.common_birthday_dialog_month_bottom_bar,
            R.id.common_birthday_dialog_year_top_bar,
            R.id.common_birthday_dialog_year_bottom_bar
        ).forEach {
            view.findViewById<View>(it).setBackgroundColor(style.getBarColor())
        }
        positiveButton.setTextColor(style.getPositiveColor())
        negativeButton.setTextColor(style.getTextColor())
    }

    private fun bindText() {
        titleView.text = context.getString(style.getTitleRes())
        positiveButton.text = context.getString(style.getPositiveRes())
        negativeButton.text = context.getString(style.getNegativeRes())
    }
}
