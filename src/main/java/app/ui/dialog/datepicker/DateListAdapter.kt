/*
 * Supplies the rows for one date column: each string becomes a fixed 60dp row, shown in an
 * optional text color. Callers swap in a whole new list by assigning items and then notifying the
 * adapter.
 */
package app.ui.dialog.datepicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.R

class DateListAdapter(items: List<String>, @ColorInt val textColor: Int?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Copied from the constructor's list, so later changes to the caller's list don't appear here.
     * Replacement lists carry their own empty padding rows.
     */
    var items: ArrayList<String> = ArrayList(items)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // There is only one view type, so every holder comes from inflateViewHolder.
        val viewHolder = holder as DateViewHolder
        val item = items[position]
        viewHolder.numberText.text = item
        val params = viewHolder.holder.layoutParams
        val context: Context? = viewHolder.itemView.context
        // Without a context the density is 0, so the row gets zero height. At density 2.0 a row is
        // 120px.
        val density = if (context == null) 0f else context.resources.displayMetrics.density
        // Each row is 60dp high
        val height = 60f * density
        params.height = height.toInt()
        viewHolder.holder.layoutParams = params
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(viewGroup)
    }

    fun inflateViewHolder(viewGroup: ViewGroup): DateViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.common_date_item, null)
        return DateViewHolder(view)
    }

    inner class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberText: TextView = view.findViewById(R.id.common_date_number)
        val holder: RelativeLayout = view.findViewById(R.id.common_date_holder)

        init {
            // Applied once, when the holder is created. A null color leaves the layout's own
            // color. The class is inner so that it can read the adapter's textColor.
            val color = textColor
            if (color != null) {
                numberText.setTextColor(color)
            }
        }
    }

}
