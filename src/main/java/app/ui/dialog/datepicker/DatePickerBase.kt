/*
 * Builds three vertical, snapping lists for day, month and year inside a BirthdayDialog and keeps
 * them consistent. initPickers fills each list with values between two empty padding rows, scrolls
 * to the stored date, and adds month and year scroll listeners that post a debounced
 * DateSyncRunnable. That runnable reads the centered rows through getCenteredPosition and resizes
 * the day and month adapters, so list positions are padded, zero-based indices. Several methods
 * cast this to BirthdayDialog, so only that subclass can use them without a ClassCastException.
 */
package app.ui.dialog.datepicker

import android.content.Context
import android.os.Handler
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseDialog
import app.base.BirthdayDialog
import com.brinetia.telvolio.R
import java.util.Calendar

abstract class DatePickerBase(context: Context, @ColorInt val textColor: Int?) : BaseDialog(context, "DATE_PICKER") {

    /**
     * The starting date that initPickers scrolls to. month is zero-based, so 6 means the seventh
     * month.
     */
    var day = 13
    var month = 6
    var year = 1990

    /**
     * Assigned in initPickers. Reading these, or the adapters, before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dayManager: LinearLayoutManager
    lateinit var monthManager: LinearLayoutManager
    lateinit var yearManager: LinearLayoutManager
    lateinit var dayAdapter: DateListAdapter
    lateinit var monthAdapter: DateListAdapter
    var listener: DateSelectionListener? = null

    /**
     * month is zero-based, so 1 is February. It has 29 days when year is divisible by 400, or by 4
     * but not by 100: 2000 gives 29, 1900 gives 28 and 2024 gives 29. Indices 3, 5, 8 and 10, and
     * any value outside 0..11, give 30.
     */
    fun getDaysInMonth(month: Int, year: Int): Int {
        return when (month) {
            0, 2, 4, 6, 7, 9, 11 -> 31
            1 -> if (year % 400 == 0 || (year % 100 != 0) && year % 4 == 0) 29 else 28
            else -> 30
        }
    }

    /**
     * Returns the vertical screen coordinate of the month list's middle. All three columns are
     * aligned against this one point.
     */
    fun getScreenCenterY(): Int {
        val location = IntArray(2)
        val scroll = (this as BirthdayDialog).monthScroll
        scroll.getLocationOnScreen(location)
        return location[1] + scroll.height / 2
    }

    fun initPickers() {
        dayManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val dayScroll = (this as BirthdayDialog).dayScroll
        dayScroll.layoutManager = dayManager
        dayScroll.enableSmoothScroll = true

        // Empty rows at both ends let the first and last values reach the center
        val dayList = ArrayList<String>()
        dayList.add("")
        // All 31 days are listed at first. DateSyncRunnable trims the list after its first run.
        for (index in 1..31) {
            dayList.add(index.toString())
        }
        dayList.add("")
        dayAdapter = DateListAdapter(dayList, textColor)
        dayScroll.adapter = dayAdapter
        LinearSnapHelper().attachToRecyclerView(dayScroll)

        monthManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val monthScroll = this.monthScroll
        monthScroll.layoutManager = monthManager
        monthScroll.enableSmoothScroll = true

        val monthList = ArrayList<String>()
        monthList.add("")
        // The names are resolved once here, in the context's current locale.
        val monthNames = shortMonthNames.map { id -> context.getString(id) }
        monthList.addAll(monthNames)
        monthList.add("")
        monthAdapter = DateListAdapter(monthList, textColor)
        monthScroll.adapter = monthAdapter
        LinearSnapHelper().attachToRecyclerView(monthScroll)

        yearManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val yearScroll = this.yearScroll
        yearScroll.layoutManager = yearManager
        yearScroll.enableSmoothScroll = true

        val yearList = ArrayList<String>()
        yearList.add("")
        // With maxAge 100 and minAge 18, the list covers the years from 100 to 18 years ago: 83
        // values, oldest first, with the oldest at adapter position 1.
        val minYear = Calendar.getInstance()[Calendar.YEAR] - maxAge
        val maxYear = Calendar.getInstance()[Calendar.YEAR] - minAge
        for (index in minYear..maxYear) {
            yearList.add(index.toString())
        }
        yearList.add("")
        val yearAdapter = DateListAdapter(yearList, textColor)
        yearScroll.adapter = yearAdapter
        LinearSnapHelper().attachToRecyclerView(yearScroll)

        // Handler() binds to the current thread's Looper, so this must run on a Looper thread.
        // Both listeners share this one handler, so removeCallbacksAndMessages(null) drops a
        // pending sync from either list, and a sync runs only 100ms after the last scroll event.
        // The day list has no listener because the sync reads only the month and year.
        val handler = Handler()
        monthScroll.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(DateSyncRunnable(this@DatePickerBase), 100L)
            }
        })
        yearScroll.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(DateSyncRunnable(this@DatePickerBase), 100L)
            }
        })
        // This must come after all three managers are assigned, because scrollToDate uses them.
        scrollToDate(day, month, year)
    }

    // Returns the fully visible item whose center is closest to the month list's center
    fun getCenteredPosition(manager: LinearLayoutManager?): Int {
        // A null manager gives -1.
        if (manager == null) {
            return -1
        } else {
            val first = manager.findFirstCompletelyVisibleItemPosition()
            val last = manager.findLastCompletelyVisibleItemPosition()
            // A sentinel larger than any expected pixel distance. Because the comparison is
            // strict, a tie keeps the earlier position.
            var closest = 1000000
            var bestPosition = first
            for (position in first..last) {
                val itemView = manager.findViewByPosition(position)
                if (itemView != null) {
                    val location = IntArray(2)
                    itemView.getLocationOnScreen(location)
                    val centeredPosition = location[1] + itemView.height / 2
                    val distance = Math.abs(centeredPosition - getScreenCenterY())
                    if (distance < closest) {
                        bestPosition = position
                        closest = distance
                    }
                }
            }
            return bestPosition
        }
    }

    fun scrollToDate(day: Int, month: Int, year: Int) {
        // yearIndex counts from minYear, so year == minYear gives 0.
        val minYear = Calendar.getInstance()[Calendar.YEAR] - (this as BirthdayDialog).maxAge
        val yearIndex = year - minYear
        dayManager.scrollToPositionWithOffset(day - 1, getScreenCenterY())
        monthManager.scrollToPositionWithOffset(month, getScreenCenterY())
        yearManager.scrollToPositionWithOffset(yearIndex, getScreenCenterY())
    }

    companion object {
        val fullMonthNames = listOf(
            R.string.common_full_jan,
            R.string.common_full_feb,
            R.string.common_full_mar,
            R.string.common_full_apr,
            R.string.common_full_may,
            R.string.common_full_jun,
            R.string.common_full_jul,
            R.string.common_full_aug,
            R.string.common_full_sep,
            R.string.common_full_oct,
            R.string.common_full_nov,
            R.string.common_full_dec
        )
        /**
         * Indexed by zero-based month. DateSyncRunnable takes the first newMonthCount entries.
         */
        val shortMonthNames = listOf(
            R.string.common_jan,
            R.string.common_feb,
            R.string.common_mar,
            R.string.common_apr,
            R.string.common_may,
            R.string.common_jun,
            R.string.common_jul,
            R.string.common_aug,
            R.string.common_sep,
            R.string.common_oct,
            R.string.common_nov,
            R.string.common_dec
        )

        val Int.fullMonthNameRes: Int
            /**
             * Takes a zero-based month index. An out-of-range index such as 12 or -1 falls back to
             * January's string.
             */
            @StringRes get() = fullMonthNames.getOrNull(this) ?: R.string.common_full_jan
    }

}
