/*
 * Shows a paged list of history entries in a RecyclerView, built on PaginatedAdapter, which holds
 * the items list and provides the loader row. getItemViewType maps each item to a number from 0 to
 * 3. onCreateViewHolder turns that number into a loader, header, entry or empty holder, and
 * onBindViewHolder fills the holder by its class. New items are only appended, so positions
 * already on screen never shift.
 */
package app.gxp.history.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.image2.ImageLoader
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder

/**
 * The base adapter gets the white theme colour and a loader drawable tinted with the accent colour
 * from ImageLoader.loaderDrawable.
 */
internal open class HistoryAdapter(val context: Context) : PaginatedAdapter<GxpHistoryBaseEntry>(TelvoLio.BLINDING_WHITE, ImageLoader.loaderDrawable(context)) {

    fun addItem(item: GxpHistoryBaseEntry) {
        // Wraps the single item in a list so that one append path handles the insert notification.
        addItems(listOf(item))
    }

    override fun addItems(items: List<GxpHistoryBaseEntry>) {
        // Reads the size before appending so that only the new range is reported. For example, 10
        // existing items plus 3 new ones call notifyItemRangeInserted(10, 3).
        val oldSize = this.items.size
        this.items.addAll(items)
        notifyItemRangeInserted(oldSize, this.items.size - oldSize)
    }

    override fun getItemViewType(position: Int): Int {
        // getOrNull turns a position past the end into null, which falls through to view type 3
        // instead of throwing.
        val item = items.getOrNull(position)
        // These numbers must match the branches of onCreateViewHolder. An item whose isEnabled()
        // is true is shown as the loader, even if it is a header or an entry.
        return when {
            item?.isEnabled() == true -> 0
            item is GxpHistoryHeaderEntry -> 1
            item is GxpHistoryEntry -> 2
            else -> 3
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when {
            // Holders are chosen by class, so a header or entry holder whose item has a different
            // type is left unbound by the safe casts.
            viewHolder is LoaderHolder -> viewHolder.startSpin()
            viewHolder is GxpHistoryHeaderViewHolder -> (items[position] as? GxpHistoryHeaderEntry)?.let { viewHolder.bind(it) }
            viewHolder is GxpHistoryEntryViewHolder -> {
                (items[position] as? GxpHistoryEntry)?.let { entry ->
                    viewHolder.bind(entry)
                    with(viewHolder.view.context) {
                        if (this != null) {
                            // Every entry row shows the same PNG icon, whatever the entry
                            // contains.
                            ImageLoader.loadUrl(viewHolder.image, ImageLoader.imageUrl("GameTimeIcon", ImageLoader.ImageFormat.PNG))
                            viewHolder.dateView.setTextColor(TelvoLio.colors.primaryText)
                            viewHolder.amountView.setTextColor(TelvoLio.colors.primaryText)
                            // The date and amount are formatted with the view's context, so the
                            // text can depend on its locale and resources.
                            viewHolder.dateView.text = entry.formatDate(this)
                            viewHolder.amountView.text = entry.formatAmount(this)
                        }
                    }
                }
            }
            viewHolder is GxpHistoryEmptyViewHolder -> viewHolder.onRecycled()
        }
    }

    /**
     * Header and entry rows are inflated from the adapter's context with attachToRoot false,
     * because RecyclerView attaches rows itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) = when (viewType) {
        0 -> createVerticalLoader(viewGroup)
        1 -> GxpHistoryHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.telvolio_item_gxp_history_header, viewGroup, false))
        2 -> GxpHistoryEntryViewHolder(LayoutInflater.from(context).inflate(R.layout.telvolio_item_gxp_history_entry, viewGroup, false))
        else -> GxpHistoryEmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.telvolio_item_gxp_history_entry, viewGroup, false)) // default: empty view holder
    }
}
