/*
 * Shows the fixed mixlist title row. Impressions are switched off for it. Recycling restores the
 * default more-games text and the primary text color, and the recycler setup hooks touches on the
 * row.
 */
package app.mixlist.holders2

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.loyaltyplaymixlist.commonviews.Listception
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistTitleItem
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolder

class TitleHolder(view: View) : MixlistHolder<MixlistTitleItem>(view), Listception {
    override var disableImpressions = true

    private val titleView = view.findViewById<TelvoLioTextView>(R.id.loyalty_play_mixlist_title)

    /**
     * Resets both text and color, so a reused holder starts from the default title whatever a
     * previous bind set.
     */
    override fun onRecycled() {
        titleView.text = itemView.context.getString(R.string.telvolio_more_games)
        titleView.setTextColor(TelvoLio.colors.primaryText)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupRecycler(recyclerView: SmoothPaginatedRecycler) {
        // Any touch on the title sets the video scroll type on the recycler. Returning false
        // leaves the event unconsumed for normal handling.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // This runs on every touch event, including moves, not only on the first press.
                recyclerView.setScrollType(SmoothPaginatedRecycler.SCROLL_TYPE_VIDEO)
                return false
            }

        })
    }
}
