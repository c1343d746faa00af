/*
 * Binds a mixlist row that shows an emoji image and a title above a child recycler. The three view
 * lookups give the base holder its widgets, setEmoji loads the image through Glide, and
 * onListBound recolors the title each time a list is bound.
 */
package app.mixlist.holders2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.image2.TagCheckingTarget
import com.bumptech.glide.Glide
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.ChildSmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistListHolder

class EmojiListHolder(view: View, factory: MixlistHolderFactory) : MixlistListHolder(view, factory) {
    override fun getImageView(view: View): ImageView {
        return view.findViewById(R.id.telvolio_list_emoji)
    }

    override fun findRecycler(view: View): ChildSmoothPaginatedRecycler {
        return view.findViewById(R.id.telvolio_recycler)
    }

    override fun getTitleView(view: View): TextView {
        return view.findViewById(R.id.telvolio_list_title)
    }

    override fun setEmoji(view: ImageView, emoji: String) {
        // This is a lambda, so the target reads the bound item's emoji when it calls it, not the
        // value at load time; with no item or list it falls back to an empty string.
        val urlCheck = {
            item?.gameList?.emoji ?: ""
        }

        // Clearing first stops a recycled row from showing the previous emoji, even when the early
        // returns below skip the load.
        view.setImageDrawable(null)
        // Glide.with rejects a destroyed Activity, so the load is skipped once the Activity is
        // finishing or destroyed.
        if (view.context is Activity && (view.context as Activity).isFinishing) return
        if (view.context is Activity && (view.context as Activity).isDestroyed) return

        Glide.with(view.context)
                .load(emoji)
                .into(TagCheckingTarget(emoji, urlCheck, view))
    }

    override fun onListBound(gameList: GameList) {
        getTitleView(view).setTextColor(TelvoLio.colors.primaryText)
    }
}
