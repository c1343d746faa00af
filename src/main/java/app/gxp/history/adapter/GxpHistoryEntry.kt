/*
 * Wraps one GXP history record read from JSON, holding its raw date string and GXP amount and
 * turning both into display text. formatAmount formats the number for the locale and inserts it
 * into a string resource. formatDate parses the date, reformats it, and swaps in a today label or
 * a fallback label.
 */
package app.gxp.history.adapter

import android.content.Context
import app.prefs.SpanFormatter
import app.util2.LocaleUtil
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * History entry with its date and the amount of GXP gained.
 */
class GxpHistoryEntry(data: JSONObject) : GxpHistoryBaseEntry(2) {

    /**
     * Expected in yyyy-MM-dd form, the pattern formatDate parses with.
     */
    val date: String = JSONParser.getString(data, "date")
    val gxp: Int = JSONParser.getInt(data, "gxp")

    fun formatAmount(context: Context): String {
        val formatGxp = LocaleUtil.formatNumber(gxp.toLong())
        return SpanFormatter.fillPlaceholder(
            context.getString(R.string.telvolio_gxp_history_recycler_amount),
            formatGxp
        )
    }

    /**
     * Localizes the date string, returning a fallback string
     * if it cannot be parsed.
     */
    fun formatDate(context: Context): String {
        val sdfInput = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfOutput = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        val displayedDate: String
        try {
            // A date that can't be parsed throws ParseException and yields the fallback string.
            val parsedDate = sdfInput.parse(date)!!
            val gxpDate = sdfOutput.format(parsedDate)

            // Today's date is compared after both are formatted as MMM dd, yyyy, so any time of
            // day on the same calendar date gives the today label.
            val today = sdfOutput.format(Date(System.currentTimeMillis()))
            displayedDate = if(gxpDate == today){
                context.getString(R.string.telvolio_gxp_history_today)
            }else{
                gxpDate
            }

        } catch (pe: ParseException) {
            return context.getString(R.string.telvolio_gxp_history_date_fallback)
        }

        return displayedDate
    }
}
