/*
 * Empty-state row for the GXP history list, built on SimpleViewHolder with no item type of its
 * own.
 */
package app.gxp.history.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.SimpleViewHolder

internal class GxpHistoryEmptyViewHolder(view: View) : SimpleViewHolder<Any>(view) {

    val view: View = view

    val container: ViewGroup = view.findViewById(R.id.item_gxp_history_entry)
    val emptyText: TextView = view.findViewById(R.id.item_gxp_history_entry_empty)

    /**
     * Styling and visibility are set only here, so a new holder keeps the layout defaults until it
     * is first recycled.
     */
    override fun onRecycled() {

        emptyText.setTextColor(TelvoLio.colors.primaryText)

        container.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
    }
}
