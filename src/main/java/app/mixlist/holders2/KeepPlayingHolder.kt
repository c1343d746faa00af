/*
 * Binds a keep-playing list row. It looks up the emoji, recycler and title views in this layout,
 * loads the list emoji with Glide, recolors the title when a list is bound, and pages in games
 * through GameListLoader. Each page request passes the key returned with the previous page and
 * gets back the new games along with the next key.
 */
package app.mixlist.holders2

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.gamelist.GameListLoader
import app.image2.TagCheckingTarget
import com.bumptech.glide.Glide
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.ChildSmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory
import org.json.JSONObject

class KeepPlayingHolder(
    view: View,
    factory: MixlistHolderFactory
) : KeepPlayingListHolder(view, factory) {

    override fun getImageView(view: View) = view.findViewById<ImageView>(
        R.id.telvolio_list_emoji
    )

    override fun findRecycler(view: View) = view.findViewById<ChildSmoothPaginatedRecycler>(
        R.id.telvolio_recycler
    )

    override fun getTitleView(view: View) = view.findViewById<TextView>(
        R.id.telvolio_list_title
    )

    override fun setEmoji(view: ImageView, emoji: String) {
        // Each call returns the emoji of the list bound at that moment, which can differ from the
        // emoji passed in if the holder was rebound while loading.
        val imageTagCheck: () -> String = {
            item?.gameList?.emoji ?: ""
        }
        // Cleared first so a reused view does not keep showing the previous list's emoji while the
        // new one loads.
        view.setImageDrawable(null)
        val activity = view.context as? Activity
        // The load is skipped for a finishing or destroyed activity, while a context that is not
        // an activity always loads.
        if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
            Glide.with(view.context)
                .load(emoji)
                .into(TagCheckingTarget(emoji, imageTagCheck, view))
        }
    }

    override fun onListBound(gameList: GameList) {
        getTitleView(view).setTextColor(TelvoLio.colors.primaryText)
    }

    /**
     * The key in the returned pair is what the next call passes back as lastKey.
     */
    override suspend fun fetchGames(context: Context, lastKey: JSONObject?): Pair<List<Game>, JSONObject?> {
        return GameListLoader.instance.loadGames(context, lastKey)
    }
}
