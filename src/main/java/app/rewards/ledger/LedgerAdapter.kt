/*
 * Turns ledger entries into list rows: date headers, an end-of-ledger sentence, a loader and
 * reward rows, chosen by view type. addItems sorts each incoming batch newest first and adds a
 * header entry whenever the date text changes. It then reports the inserted range. An empty batch
 * adds an empty-ledger marker instead. Preview mode keeps at most two entries per batch and adds
 * no headers.
 */
package app.rewards.ledger

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder
import java.util.Comparator

class LedgerAdapter(private val context: Context, private val preview: Boolean) : PaginatedAdapter<LedgerEntry>(TelvoLio.colors.background, ImageLoader.instance.loaderDrawable(context)) {

    /**
     * The arguments are swapped to sort newest first, so timestamps 5 and 9 come out as 9, 5.
     */
    class TimestampDescComparator : Comparator<LedgerEntry> {
        override fun compare(first: LedgerEntry, second: LedgerEntry): Int {
            return compareValues(second.timestamp, first.timestamp)
        }
    }

    /**
     * Types are 1 for date, 2 for empty marker and 3 for entries reporting isEnabled true, which
     * become the vertical loader. Everything else, including a position past the end, is 0.
     */
    override fun getItemViewType(position: Int): Int {
        val entry = items.getOrNull(position)
        return when {
            entry is LedgerEntry.TimestampLedgerEntry -> 1
            entry is LedgerEntry.EmptyLedgerEntry -> 2
            entry?.isEnabled() == true -> 3
            else -> 0
        }
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // LoaderHolder is tested first. Holders implementing LedgerEntryListener, such as
        // DateViewHolder, receive the entry at this position.
        when (viewHolder) {
            is LoaderHolder -> {
                viewHolder.startSpin()
                return
            }
            is LedgerEntryListener -> viewHolder.onEntrySelected(items.getOrNull(position))
            is SentenceViewHolder -> {

                // If no entry has type "gl_up", the new-emoji message is used with the currency
                // name filled in. Otherwise the plain message is used.
                val isNewEmoji = items.firstOrNull { it.type == "gl_up" } == null

                val message = if (isNewEmoji) {
                    val baseMessage = context.getString(R.string.telvolio_last_ledger_message_new_emoji)
                    SpanFormatter.instance.fillPlaceholder(baseMessage, TelvoLio.currencyName)
                } else {
                    context.getString(R.string.telvolio_last_ledger_message)
                }

                viewHolder.setMessage(message)
            }
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any type not listed falls through to a reward row.
        when (viewType) {
            1 -> return DateViewHolder(
                LayoutInflater.from(context).inflate(R.layout.telvolio_item_date, viewGroup, false),
                preview
            )
            2 -> return SentenceViewHolder(
                LayoutInflater.from(context).inflate(R.layout.telvolio_item_sentence, viewGroup, false),
            )
            3 -> return createVerticalLoader(viewGroup)
        }
        return RewardLedgerViewHolder(
            LayoutInflater.from(context).inflate(R.layout.telvolio_item_reward_ledger, viewGroup, false),
            preview
        )
    }

    /**
     * A header is needed only outside preview and only when the list is non-empty. The entry's
     * dateText must also differ from the last dated non-header entry, and the last row must not
     * already be a header.
     */
    fun shouldInsertHeader(entry: LedgerEntry): Boolean {
        val isEligibleForHeader = !preview && items.isNotEmpty()
        return isEligibleForHeader &&
            entry.dateText != lastTimestampedItem()?.dateText &&
            items.last() !is LedgerEntry.TimestampLedgerEntry
    }

    override fun addItems(items: List<LedgerEntry>) {
        // An empty batch appends one EmptyLedgerEntry and returns before sorting.
        val ledgerItems = if (items.isEmpty()) {
            this.items.add(LedgerEntry.EmptyLedgerEntry())
            notifyItemInserted(this.items.lastIndex)
            return
        } else items
        var sortedItems = ledgerItems.sortedWith(TimestampDescComparator())
        if (preview) {
            // The batch is capped at two entries: 5 become 2, and 1 stays 1.
            sortedItems = sortedItems.subList(0, sortedItems.size.coerceAtMost(2))
        }
        val startIndex = this.items.size

        // sortedItems is non-empty here because an empty batch returned earlier. After this
        // header, the first loop pass sees a header last and adds no duplicate.
        if (this.items.isEmpty() && !preview) {
            // The first batch gets a leading header built from its newest entry's timestamp.
            this.items.add(LedgerEntry.TimestampLedgerEntry(sortedItems[0].timestamp))
        }

        for (item in sortedItems) {
            if (shouldInsertHeader(item)) {
                this.items.add(LedgerEntry.TimestampLedgerEntry(item.timestamp))
            }
            this.items.add(item)
        }
        // The count includes headers. Three entries plus two headers added from index 10 report
        // positions 10 to 14.
        val insertCount = this.items.size - startIndex
        notifyItemRangeInserted(startIndex, insertCount)
    }

    fun clearItems() {
        this.items.clear()
        notifyDataSetChanged()
    }

    /**
     * Header rows and entries with a timestamp of 0 or less are skipped.
     */
    fun lastTimestampedItem(): LedgerEntry? {
        return items.findLast {
            it !is LedgerEntry.TimestampLedgerEntry && it.timestamp > 0
        }
    }
}
