/*
 * Supplies the view lookups and emoji handling that BoostedListHolder needs for a row showing a
 * list of boosted games. setEmoji loads an emoji URL with Glide into a TagCheckingTarget.
 * onListBound recolors the title from the theme colors and, when the list has no emoji, shows the
 * lightning icon instead.
 */
package app.mixlist.holders2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.image2.ImageLoader
import app.image2.TagCheckingTarget
import com.bumptech.glide.Glide
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.ChildSmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.BoostedListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory

class BoostedListViewHolder(view: View, mixlistHolderFactory: MixlistHolderFactory, onLastBoostExpire: (() -> Unit)) :
    BoostedListHolder(view, mixlistHolderFactory, onLastBoostExpire) {

    override fun findRecycler(view: View): ChildSmoothPaginatedRecycler =
        view.findViewById(R.id.telvolio_recycler)

    override fun getTitleView(view: View): TextView = view.findViewById(R.id.telvolio_list_title)

    override fun getImageView(view: View): ImageView = view.findViewById(R.id.telvolio_list_emoji)

    /**
     * Clearing the old drawable first keeps a reused row from showing the previous list's emoji
     * while the new one loads. The target also gets a lambda that reads the current item's emoji
     * when it is called.
     */
    override fun setEmoji(view: ImageView, emoji: String) {
        view.setImageDrawable(null)
        val context = view.context
        // Skip loading while the hosting activity is finishing or destroyed
        val activity = context as? Activity
        // A non-Activity context gives null, so the load still runs.
        if (activity?.isFinishing != true && activity?.isDestroyed != true) {
            Glide.with(context)
                .load(emoji)
                .into(
                    TagCheckingTarget(emoji, { item?.gameList?.emoji ?: "" }, view)
                )
        }
    }

    override fun onListBound(gameList: GameList) {
        getTitleView(view).setTextColor(TelvoLio.colors.primaryText)
        // The lightning icon is loaded only when emoji is empty, and the view is made visible for
        // it.
        if (gameList.emoji.isEmpty()) {
            val emojiView = getImageView(view)
            emojiView.visibility = View.VISIBLE
            ImageLoader.instance
                .loadImage(emojiView, "LightningIcon")
        }
    }
}
