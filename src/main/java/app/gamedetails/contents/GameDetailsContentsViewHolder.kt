/*
 * Shows one game's details (title, rating, category and an expandable description) in a
 * RecyclerView row. Everything is bound once in the constructor from the Game passed in, so a
 * holder shows that game for its whole life and has no separate bind step. The description card's
 * click listener flips the description between a three-line ellipsized preview and its full
 * length, and swaps the show more/show less label to match.
 */
package app.gamedetails.contents

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import app.util.fromHtml
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.data.Game
import java.util.Locale

internal open class GameDetailsContentsViewHolder(view: View, game: Game) :
    RecyclerView.ViewHolder(view) {

    val titleView: TextView
    val startLineView: View
    val ratingContainer: LinearLayout
    val categoryView: TextView
    val separatorView: TextView
    val descriptionView: TextView
    val showMoreView: TextView
    val descriptionCard: View

    init {
        titleView = itemView.findViewById(R.id.game_details_horizontal_contents_view_title)
        startLineView = itemView.findViewById(R.id.game_details_horizontal_contents_view_start_line)
        ratingContainer = itemView.findViewById(R.id.game_details_horizontal_contents_view_rating)
        categoryView = itemView.findViewById(R.id.game_details_horizontal_contents_view_category)
        separatorView = itemView.findViewById(R.id.game_details_horizontal_contents_view_separator)
        descriptionView = itemView.findViewById(R.id.game_details_horizontal_contents_view_desc)
        showMoreView = itemView.findViewById(R.id.game_details_horizontal_contents_view_show_more)
        descriptionCard = itemView.findViewById(R.id.game_details_horizontal_contents_view_desc_card)

        // Theme colors are read from TelvoLio when the holder is built, not on later state
        // changes.
        itemView.setBackgroundColor(TelvoLio.colors.background)
        categoryView.setTextColor(TelvoLio.colors.accent)
        separatorView.setTextColor(TelvoLio.colors.accent)
        titleView.setTextColor(TelvoLio.colors.primaryText)
        startLineView.setBackgroundColor(TelvoLio.colors.divider)
        descriptionView.setTextColor(TelvoLio.colors.primaryText)
        showMoreView.setTextColor(TelvoLio.colors.accent)

        // The title string resource is filled with the game title uppercased in the device's
        // default locale, so the result follows that locale's case rules.
        titleView.text = SpanFormatter.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_game_details_description_title),
            game.title.uppercase(Locale.getDefault())
        )
        ImageLoader.showRating(itemView.context, ratingContainer, game.rating)
        categoryView.text = game.category.uppercase(Locale.getDefault())
        // A null result from fromHtml leaves the description blank instead of failing.
        descriptionView.text = fromHtml(game.desc) ?: ""
        showMoreView.text = itemView.context.getString(R.string.telvolio_show_more)

        descriptionCard.setOnClickListener {

            // The toggle checks only whether maxLines is exactly 3. Any other value, including a
            // starting value from the layout that isn't 3, makes the click collapse the
            // description to three lines.
            if (descriptionView.maxLines == 3) {
                descriptionView.maxLines = Integer.MAX_VALUE
                // Ellipsize is cleared when expanding so the full text shows without a trailing
                // ellipsis.
                descriptionView.ellipsize = null
                showMoreView.text = itemView.context.getString(R.string.telvolio_show_less)
            } else {
                descriptionView.maxLines = 3
                descriptionView.ellipsize = TextUtils.TruncateAt.END
                showMoreView.text = itemView.context.getString(R.string.telvolio_show_more)
            }
        }
    }
}
