/*
 * Holds the image, date and amount views of one GXP history row, looked up once at construction;
 * it fills in no content itself.
 */
package app.gxp.history.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.SimpleViewHolder

internal class GxpHistoryEntryViewHolder(view: View) :
    SimpleViewHolder<GxpHistoryEntry>(view) {

    val view: View = view

    val image: ImageView = view.findViewById(R.id.item_gxp_history_entry_image)
    val dateView: TextView = view.findViewById(R.id.item_gxp_history_entry_date)
    val amountView: TextView = view.findViewById(R.id.item_gxp_history_entry_amount)
}
