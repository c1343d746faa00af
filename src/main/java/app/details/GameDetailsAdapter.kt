/*
 * Serves a paginated recycler list of game details items, mapping each item to one of three view
 * types. Level items get a GXP history holder, which is also kept in historyView; details items
 * get a horizontal contents holder; anything else gets a vertical loader. Holders receive the game
 * and fragment when created, so binding only starts the loader spin.
 */
package app.details

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.gamedetails.contents.GameDetailsContentsViewHolder
import app.image2.ImageLoader
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder
import gamedetails.gxphistory.GxpHistoryViewHolder

internal class GameDetailsAdapter(
    val context: Context,
    items: List<GameDetailsItem>,
    val fragment: GameDetailsFragment,
    val game: Game
) : PaginatedAdapter<GameDetailsItem>(
    TelvoLio.BLINDING_WHITE,
    ImageLoader.getInstance().loaderDrawable(context)
) {
    /**
     * Null until the first LEVEL holder is created, then replaced by each newer LEVEL holder.
     */
    var historyView: GxpHistoryViewHolder? = null

    init {
        // toMutableList builds a new list, so later changes to the caller's list are not seen
        // here.
        this.items = items.toMutableList()
    }

    /**
     * An enabled item is always SCORE, whatever its displayType; e.g. an enabled LEVEL item still
     * gets a loader. An out-of-range position gives null from getOrNull and falls through to
     * SCORE.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = ItemViewType.SCORE
        if (items.getOrNull(position)?.isEnabled() == true) return ItemViewType.SCORE

        if (items.getOrNull(position)?.displayType == GameDetailsItem.ItemType.LEVEL) viewType = ItemViewType.LEVEL
        else if (items.getOrNull(position)?.displayType == GameDetailsItem.ItemType.DETAILS) viewType =
            ItemViewType.CONTENTS

        return viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ItemViewType.CONTENTS -> {
                GameDetailsContentsViewHolder(
                    LayoutInflater.from(context)
                        .inflate(
                            R.layout.telvolio_game_details_horizontal_contents_view,
                            parent,
                            false
                        ), game
                )
            }

            ItemViewType.LEVEL -> {
                historyView = GxpHistoryViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.telvolio_game_details_gxp_history_view, parent, false),
                    fragment,
                    game
                )
                // Returns the holder just stored, cast to a non-null type.
                historyView as GxpHistoryViewHolder
            }

            ItemViewType.SCORE -> {
                createVerticalLoader(parent)
            }

            else -> {
                // Unknown view types also get a loader.
                createVerticalLoader(parent)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoaderHolder) holder.startSpin()
    }

    /**
     * Shared by getItemViewType and onCreateViewHolder; the values must stay distinct so each when
     * branch is reached.
     */
    private object ItemViewType {
        const val SCORE: Int = 0
        const val LEVEL: Int = 1
        const val CONTENTS: Int = 4
    }
}
