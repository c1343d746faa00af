/*
 * Binds a mixlist row for a list that is not yet unlocked. It finds the title, emoji image and
 * child recycler by id, loads the emoji through Glide, and on each bind shows either a "new games
 * available" message or a countdown. The inherited timer is shared across binds, so each bind
 * cancels the previous countdown before writing text or starting a new one.
 */
package app.mixlist.holders2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.image2.TagCheckingTarget
import app.ui.countdown.CountdownTextTimer
import com.bumptech.glide.Glide
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.ChildSmoothPaginatedRecycler
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.ComingSoonListHolder
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistHolderFactory

class ComingSoonViewHolder(view: View, factory: MixlistHolderFactory) : ComingSoonListHolder(view, factory) {
    val newPlaylistText = view.findViewById<TextView>(R.id.telvolio_new_playlist_text)

    override fun getImageView(view: View): ImageView {
        return view.findViewById<ImageView>(R.id.telvolio_list_emoji)
    }

    override fun findRecycler(view: View): ChildSmoothPaginatedRecycler {
        return view.findViewById<ChildSmoothPaginatedRecycler>(R.id.telvolio_recycler)
    }

    override fun getTitleView(view: View): TextView {
        return view.findViewById<TextView>(R.id.telvolio_list_title)
    }

    override fun setEmoji(view: ImageView, emoji: String) {
        // The lambda is evaluated only when called, so it reflects whichever item the holder holds
        // at that moment rather than at this call; it yields an empty string when there is no
        // item, list or emoji.
        val urlCheck = { item?.gameList?.emoji ?: "" }
        // Clears the previous emoji so a recycled row does not show it while the new one loads.
        view.setImageDrawable(null)
        // Skip loading while the hosting activity is finishing or destroyed
        val activity = view.context as? Activity
        // A context that is not an Activity loads straight away; Glide rejects requests started
        // for a destroyed activity.
        if (activity == null || !activity.isFinishing) {
            if (activity == null || !activity.isDestroyed) {
                Glide.with(view.context).load(emoji).into(TagCheckingTarget(emoji, urlCheck, view))
            }
        }
    }

    override fun onListBound(gameList: GameList) {
        val titleView = getTitleView(view)
        titleView.setTextColor(TelvoLio.colors.primaryText)
        newPlaylistText.setTextColor(TelvoLio.colors.primaryText)
        newPlaylistText.setVisibility(View.VISIBLE)
        val timeUntil = gameList.timeUntilUnlock

        // Only a negative value counts as already unlocked; zero takes the countdown branch.
        if (timeUntil < 0) {
            // A countdown left from the row's previous list would overwrite this text.
            timer?.cancel()
            newPlaylistText.setText(itemView.context.getString(R.string.telvolio_new_games_available))
        } else {
            timer?.cancel()
            // The lambda writes the same "available" text as the negative branch.
            timer = CountdownTextTimer(
                itemView.context.getString(R.string.telvolio_new_games_in),
                itemView.context,
                showDays = true,
                shouldUseAccent = true,
                bold = false,
                newPlaylistText,
                {
                    newPlaylistText.setText(itemView.context.getString(R.string.telvolio_new_games_available))
                },
                timeUntil,
                timeUntil,
                1000
            )
            timer?.start()
        }
    }

}
