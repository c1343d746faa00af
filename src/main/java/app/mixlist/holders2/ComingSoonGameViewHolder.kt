/*
 * Shows a coming-soon game card that only displays content and has no click handling: a title, an
 * image, the currency icon and the base earn rate. The card's listener is removed once at
 * construction. bindGame recolors the text from the theme on every bind before filling it.
 */
package app.mixlist.holders2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.ComingSoonGameHolder

class ComingSoonGameViewHolder(view: View) : ComingSoonGameHolder(view) {

    private val cardLayout: ShrinkableConstraintLayout = view.findViewById(R.id.telvolio_coming_soon_game_holder)
    private val gameImage: RoundCornerShrinkable = view.findViewById(R.id.telvolio_coming_soon_game_image)
    private val titleText: TextView = view.findViewById(R.id.telvolio_coming_soon_game_title)
    private val unitsText: TextView = view.findViewById(R.id.telvolio_coming_soon_game_units_word)
    private val unitsIcon: ImageView = view.findViewById(R.id.telvolio_coming_soon_game_units_image)

    init {
        // On Android, setOnClickListener makes a view clickable even when given null, so
        // isClickable is cleared after it.
        cardLayout.setOnClickListener(null)
        cardLayout.isClickable = false
    }

    override fun bindGame(game: Game) {
        titleText.setTextColor(TelvoLio.colors.primaryText)
        unitsText.setTextColor(TelvoLio.colors.primaryText)

        titleText.text = game.title
        // The lambda reads the current item's imgURL at load time, alongside the URL requested
        // now.
        ImageLoader.instance.loadWithChecks(gameImage.context, gameImage, game.imgURL, { item?.imgURL ?: "" }, null)
        ImageLoader.instance.loadIcon(unitsIcon, TelvoLio.currencyIcon)
        unitsText.text = formatEarnText(game)
    }

    /**
     * Example: unitMultiplier 5 becomes formatNumber(5), which is placed in the x-number template,
     * and that string is placed in the earn template. The result is the same text
     * BoostedGameCardHolder shows for an unboosted game.
     */
    private fun formatEarnText(game: Game): String {
        val units = SpanFormatter.instance.formatNumber(game.unitMultiplier)
        val earn = SpanFormatter.instance.fillPlaceholder(itemView.context.getString(R.string.telvolio_x_number), units)
        return SpanFormatter.instance.fillPlaceholder(itemView.context.getString(R.string.telvolio_earn_upper), earn)
    }
}
