/*
 * Binds the GXP history header: a progress component showing the game's current GXP toward its
 * level goal, and an expandable description built from localized level text, the game title, the
 * lowercased currency name and the max level. Both components are created on the first bind and
 * reused on later binds, and each new bind re-renders them with fresh state. Theme colors for the
 * title, subtitle and divider lines are applied on every bind.
 */
package app.gxp.history.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.loyalty.support.LevelText
import app.prefs.SpanFormatter
import app.ui.expandable.ExpandableDescriptionComponent
import app.ui.expandable.ExpandableDescriptionComponentState
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.SimpleViewHolder
import java.util.Locale

internal class GxpHistoryHeaderViewHolder(view: View) :
    SimpleViewHolder<GxpHistoryHeaderEntry>(view) {

    val view: View = view

    val titleText: TextView = view.findViewById(R.id.item_gxp_history_header_recycler_title)

    val subtitleText: TextView = view.findViewById(R.id.item_gxp_history_header_recycler_subtitle)

    val startLine: View = view.findViewById(R.id.item_gxp_history_header_start_line)

    val endLine: View = view.findViewById(R.id.item_gxp_history_header_end_line)

    private var progressView: GxpHistoryProgressComponent? = null

    private var descriptionView: ExpandableDescriptionComponent? = null

    override fun bind(item: GxpHistoryHeaderEntry) {
        super.bind(item)

        val game = item.game

        // Set up progress

        if (progressView == null) {
            progressView = view.findViewById<ViewGroup>(R.id.item_gxp_history_header_progress)
                .let(::GxpHistoryProgressComponent)
        }

        // The arguments map gxp to current, gxpForLevel to goal, gameLevel to level and
        // unitsRewardedAtLevelUp to the reward.
        progressView?.render(
            GxpHistoryProgressComponentState(
                game.gxp, game.gxpForLevel, game.gameLevel,
                game.unitsRewardedAtLevelUp
            )
        )

        // Set up description

        // Set up the description expandable
        val descTitle =
            view.context.getString(R.string.telvolio_gxp_history_description_title)
        val bodyTemplate =
            LevelText.localizeLevelText(view.context, R.string.telvolio_gxp_history_description_body)
        val currencyNameLower = TelvoLio.currencyName.lowercase(Locale.getDefault())

        // The body template takes two placeholders in order: the game title, then the lowercased
        // currency name.
        val descBody = SpanFormatter.fillPlaceholders(
            bodyTemplate,
            listOf(
                game.title,
                currencyNameLower
            )
        )

        val descExtra = SpanFormatter.fillPlaceholder(
            LevelText.localizeLevelText(view.context, R.string.telvolio_gxp_history_description_extra),
            game.maxGameLevel.toString()
        )

        val descriptionComponentState = ExpandableDescriptionComponentState(
            title = descTitle,
            initialDesc = descBody,
            extraDesc = descExtra,
            descDrawableUrl = TelvoLio.currencyIcon
        )

        if (descriptionView == null) {
            descriptionView = view.findViewById<ViewGroup>(R.id.item_gxp_history_header_description)
                .let(::ExpandableDescriptionComponent)
        }

        descriptionView?.bind(descriptionComponentState)

        // Set text colors based on theme

        titleText.setTextColor(TelvoLio.colors.primaryText)
        subtitleText.setTextColor(TelvoLio.colors.primaryText)
        startLine.setBackgroundColor(TelvoLio.colors.divider)
        // The end line uses the divider color at alpha 128, about half opacity.
        endLine.setBackgroundColor(
            ColorUtils.setAlphaComponent(TelvoLio.colors.divider, 128)
        )
    }
}
