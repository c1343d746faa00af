/*
 * Shows the date row of a ledger list. Each bind replaces a date matching today's or yesterday's
 * formatted date with a localized word and reapplies the divider and text colors. Non-compact
 * holders get extra top padding once.
 */
package app.rewards.ledger

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateViewHolder(
    view: View,
    private val compact: Boolean
) : RecyclerView.ViewHolder(view),
    LedgerEntryListener {

    private val dateView = view.findViewById<TelvoLioTextView>(R.id.telvolio_item_date_value)
    private var paddingApplied = false

    override fun onEntrySelected(entry: LedgerEntry?) {
        dateView.text = formatDate(entry?.dateText)

        // styling
        itemView.findViewById<View>(R.id.telvolio_item_date_line)
            .setBackgroundColor(TelvoLio.colors.divider)
        dateView.setTextColor(TelvoLio.colors.primaryText)
        // Holders are rebound many times. Without the flag, each bind would add another 20dp of
        // top padding. Compact holders never get it.
        if (compact || paddingApplied) return
        // This converts 20dp to pixels, so density 2.0 adds 40px. With no context the density
        // falls back to 0 and nothing is added.
        itemView.setPadding(
            itemView.paddingLeft, itemView.paddingTop + (20 * (itemView.context?.resources?.displayMetrics?.density ?: 0f)).toInt(), itemView.paddingRight, itemView.paddingBottom
        )
        paddingApplied = true
    }

    fun formatDate(dateString: String?): String {
        val now = System.currentTimeMillis()

        // A match happens only when dateString uses this same pattern in the default locale. Any
        // other format is returned unchanged.
        val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        val todayString = dateFormat.format(Date(now))
        // Yesterday is taken as exactly 24 hours before now.
        val yesterdayString =
            dateFormat.format(Date(now - (24 * 60 * 60 * 1000)))

        return when (dateString) {
            todayString -> itemView.context.getString(R.string.telvolio_today)
            yesterdayString -> itemView.context.getString(R.string.telvolio_yesterday)
            null -> ""
            else -> dateString
        }
    }
}
