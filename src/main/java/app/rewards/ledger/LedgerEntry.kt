/*
 * Models one reward ledger row read from JSON, with subclasses for the dp and gl_up row kinds and
 * for rows built only from a timestamp. Both base constructors set amount, timestamp and type,
 * then turn the timestamp into three display strings. isValid decides whether fetchLedger keeps a
 * row, and GlLedgerEntry also needs at least one level.
 */
package app.rewards.ledger

import app.model.Enableable
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class LedgerEntry : Enableable, Serializable {
    val amount: Int
    val timestamp: Long
    val type: String
    var shortDate: String = ""
    var dateText: String = ""
    var timeText: String = ""

    constructor(timestamp: Long) {
        this.amount = 0
        this.timestamp = timestamp
        this.type = ""
        formatTimestamp(timestamp)
    }

    constructor(json: JSONObject) {
        this.amount = JSONParser.getInt(json, "amount")
        this.timestamp = JSONParser.getLong(json, "ts", 0)
        this.type = JSONParser.getString(json, "type")
        formatTimestamp(timestamp)
    }

    /**
     * Formats with the default locale and time zone. With a UTC zone and an English locale,
     * timestamp 0 gives 12:00 AM, January 1, 1970 and Jan 1.
     */
    fun formatTimestamp(timestamp: Long) {
        val date = Date(timestamp)
        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
        val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        val shortDateFormat = SimpleDateFormat("MMM d", Locale.getDefault())
        timeText = timeFormat.format(date)
        dateText = dateFormat.format(date)
        shortDate = shortDateFormat.format(date)
    }

    /**
     * A row with an empty type or a zero amount fails, so timestamp-only and empty entries are
     * never valid.
     */
    open fun isValid(): Boolean {
        return type.isNotEmpty() && amount != 0
    }

    override fun isEnabled(): Boolean {
        return false
    }

    class DpLedgerEntry(json: JSONObject) : LedgerEntry(json) {
        val points: Int = JSONParser.getInt(json, "dps")

        init {
            JSONParser.getString(json, "dpe")
        }
    }

    class GlLedgerEntry(json: JSONObject) : LedgerEntry(json) {
        val levels: MutableList<Int> = mutableListOf()
        val imageUrl: String = JSONParser.getString(json, "img")
        val title: String
        val isCampaign: Boolean

        init {
            this.title = JSONParser.getString(json, "title")
            this.isCampaign = JSONParser.getBoolean(json, "is_camp")
            // Each stored level is one above its raw value, so glvs [0, 2] gives levels [1, 3].
            for (glvl in JSONParser.getIntList(JSONParser.getJSONArray(json, "glvs"))) this.levels.add(
                glvl + 1
            )
        }

        override fun isValid(): Boolean {
            return super.isValid() && this.levels.isNotEmpty()
        }
    }

    class TimestampLedgerEntry(timestamp: Long) : LedgerEntry(timestamp)

    class EmptyLedgerEntry : LedgerEntry(0)

    companion object
}
