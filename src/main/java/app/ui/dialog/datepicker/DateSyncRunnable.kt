/*
 * Runs after month or year scrolling settles and resizes the day and month lists to fit the
 * centered year and month. A year more than minAge years back gets all 12 months and the real
 * length of the chosen month. The latest allowed year is capped at the current month, and within
 * that month at today's day. An adapter is replaced only when its count changes.
 */
package app.ui.dialog.datepicker

import app.base.BirthdayDialog
import java.util.Calendar

// Shortens the day and month lists so that no date after the minimum age can be picked
class DateSyncRunnable(private val picker: DatePickerBase) : Runnable {

    override fun run() {
        val centeredMonth = picker.getCenteredPosition(picker.monthManager)
        val centeredYear = picker.getCenteredPosition(picker.yearManager)
        // Subtracting 1 removes the leading padding row: month position 1 is month index 0, and
        // year position 1 is minYear.
        val adjustedMonth = centeredMonth - 1
        val adjustedYear = centeredYear - 1 + Calendar.getInstance()[Calendar.YEAR] - (picker as BirthdayDialog).maxAge
        // Stays at 28 only when the latest year's current month is February and today is past the
        // 28th.
        var newDayCount = 28
        val newMonthCount: Int
        val calendar = Calendar.getInstance()
        // Subtracts the two padding rows.
        val currentDayCount = picker.dayAdapter.items.size - 2
        val currentMonthCount = picker.monthAdapter.items.size - 2
        if (calendar[Calendar.YEAR] - adjustedYear > picker.minAge) {
            newDayCount = picker.getDaysInMonth(adjustedMonth, adjustedYear)
            newMonthCount = 12
        } else {
            // Example: with the current month at index 4 and today the 10th, 5 months remain.
            // Month index 2 then gets 31 days and month index 4 gets 10.
            newMonthCount = calendar[Calendar.MONTH] + 1
            if (adjustedMonth < calendar[Calendar.MONTH]) {
                newDayCount = picker.getDaysInMonth(adjustedMonth, adjustedYear)
            } else if (newMonthCount == 2) {
                if (calendar[Calendar.DAY_OF_MONTH] <= 28) {
                    newDayCount = calendar[Calendar.DAY_OF_MONTH]
                }
            } else {
                newDayCount = calendar[Calendar.DAY_OF_MONTH]
            }
        }
        if (newDayCount != currentDayCount || newMonthCount != currentMonthCount) {
            // The day list is rebuilt with its padding rows so that adapter positions keep the
            // same offset of 1.
            if (newDayCount != currentDayCount) {
                val newDays = ArrayList<String>()
                newDays.add("")
                for (dayIndex in 1..newDayCount) {
                    newDays.add(dayIndex.toString())
                }
                newDays.add("")
                picker.dayAdapter.items = ArrayList(newDays)
                picker.dayAdapter.notifyDataSetChanged()
            }
            if (newMonthCount != currentMonthCount) {
                val newMonths = ArrayList<String>()
                newMonths.add("")
                for (monthIndex in 0 until newMonthCount) {
                    newMonths.add(picker.context.getString(DatePickerBase.shortMonthNames[monthIndex]))
                }
                newMonths.add("")
                picker.monthAdapter.items = ArrayList(newMonths)
                picker.monthAdapter.notifyDataSetChanged()
            }
        }
    }

}
