/*
 * Binds one reward ledger row in a RecyclerView. onEntrySelected optionally shrinks the row for
 * the compact layout, resets theme colors, sets the time and amount text and clears both icons. It
 * then picks bindGameReward or bindSyroRenReward from the entry's subtype to load images and fill
 * the title and subtitle. Compact sizing is reapplied on every bind and never reverted, so a
 * holder keeps one mode.
 */
package app.rewards.ledger

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.DensityHelper
import app.prefs.SpanFormatter
import app.image2.ImageLoader
import app.loyalty.support.LevelText
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * compact is fixed per holder and selects both the smaller dp sizes and the shortDate time text.
 */
class RewardLedgerViewHolder(view: View, val compact: Boolean) :
  RecyclerView.ViewHolder(view), LedgerEntryListener {
  val rootView: View = view
  val primaryIcon: ImageView = view.findViewById(R.id.telvolio_item_reward_ledger_image)
  val secondaryIcon: ImageView = view.findViewById(R.id.telvolio_item_reward_ledger_secondary_image)
  val titleText: TextView = view.findViewById(R.id.telvolio_item_reward_ledger_title)
  val timeText: TextView = view.findViewById(R.id.telvolio_item_reward_ledger_time)
  val subtitleText: TextView = view.findViewById(R.id.telvolio_item_reward_ledger_subtitle)
  val amountText: TextView = view.findViewById(R.id.telvolio_item_reward_ledger_amount)
  val boostIcon: ImageView = view.findViewById(R.id.telvolio_item_reward_ledger_boost)
  val currencyIcon: ImageView = view.findViewById(R.id.telvolio_item_reward_ledger_currency)

  /**
   * With a null entry, the time text is empty, the amount is treated as 0, and neither subtype
   * bind method runs.
   */
  override fun onEntrySelected(entry: LedgerEntry?) {
    val context = itemView.context

    if (compact) {
      // Reduce sizes
      rootView.layoutParams.apply {
        // Converts dp to pixels, so a density of 2.0 gives 72 px; toInt truncates any fraction.
        height = (36 * DensityHelper.getDensity(context)).toInt()
        // Reassigning layoutParams makes the view request a new layout, which mutating the object
        // alone would not do.
        rootView.layoutParams = this
      }
      primaryIcon.layoutParams.apply {
        width = (36 * DensityHelper.getDensity(context)).toInt()
        height = (36 * DensityHelper.getDensity(context)).toInt()
        primaryIcon.layoutParams = this
      }
      secondaryIcon.layoutParams.apply {
        width = (30 * DensityHelper.getDensity(context)).toInt()
        height = (30 * DensityHelper.getDensity(context)).toInt()
        secondaryIcon.layoutParams = this
      }
      // DIP units scale with density only, so the user's font scale does not enlarge compact text.
      titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
      timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f)
      subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
      currencyIcon.layoutParams.apply {
        width = (12 * DensityHelper.getDensity(context)).toInt()
        height = (12 * DensityHelper.getDensity(context)).toInt()
        currencyIcon.layoutParams = this
      }
      amountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
      // Reduce sizes
      boostIcon.layoutParams.apply {
        width = (12 * DensityHelper.getDensity(context)).toInt()
        height = (12 * DensityHelper.getDensity(context)).toInt()
        boostIcon.layoutParams = this
      }
    }

    // Reset colors to current theme colors
    rootView.setBackgroundColor(TelvoLio.colors.background)
    titleText.setTextColor(TelvoLio.colors.primaryText)
    subtitleText.setTextColor(TelvoLio.colors.secondaryText2)
    timeText.setTextColor(TelvoLio.colors.secondaryText)
    amountText.setTextColor(TelvoLio.colors.primaryText)

    // Set text
    timeText.text = if (compact) entry?.shortDate ?: "" else entry?.timeText ?: ""

    val amount = entry?.amount ?: 0
    // Zero counts as non-negative. 5 is filled into the plus-number string, while -3 prints as
    // "-3" because toString already adds the sign.
    amountText.text = if (amount >= 0)
      SpanFormatter.fillPlaceholder(
        context.getString(R.string.telvolio_plus_number), amount.toString())
    else amount.toString()

    // Reset image resources before the entry's images are loaded
    primaryIcon.background = null
    // Clearing stops a recycled row from showing the previous entry's image until the new one is
    // set.
    primaryIcon.setImageDrawable(null)
    secondaryIcon.setImageDrawable(null)

    // Any other subtype, or null, leaves the title, subtitle, boost and currency views untouched.
    when (entry) {
      is LedgerEntry.GlLedgerEntry -> bindGameReward(entry)
      is LedgerEntry.DpLedgerEntry -> bindSyroRenReward(entry)
    }
  }

  fun bindGameReward(entry: LedgerEntry.GlLedgerEntry) {
    ImageLoader.loadUrl(primaryIcon, entry.imageUrl, RequestOptions().circleCrop())
    // Visibility is set in both branches because a recycled view may still hold the previous row's
    // state.
    if (entry.isCampaign) {
      ImageLoader.loadImage(boostIcon, "LightningIcon")
      boostIcon.visibility = View.VISIBLE
    } else {
      boostIcon.visibility = View.GONE
    }
    ImageLoader.loadImage(currencyIcon, TelvoLio.currencyIcon)

    titleText.text = entry.title

    val levels = entry.levels
    val context = itemView.context
    subtitleText.text = when {
      levels.size == 1 -> SpanFormatter.fillPlaceholder(
        LevelText.localizeLevelText(context, R.string.telvolio_reward_ledger_reached_game_level),
        levels[0].toString()
      )
      // For levels [3, 4, 7], the fold starts from "3" and appends the tail [4, 7], giving "3, 4,
      // 7"; an empty list falls through to "".
      levels.size > 1 -> SpanFormatter.fillPlaceholder(
        LevelText.localizeLevelText(context, R.string.telvolio_reward_ledger_reached_game_levels),
        levels.subList(1, levels.lastIndex + 1).fold(levels[0].toString()) { acc, i -> "$acc, $i" }
      )
      else -> ""
    }
  }

  fun bindSyroRenReward(entry: LedgerEntry.DpLedgerEntry) {
    val syroRenUrl = ImageLoader.imageUrl("LedgerSyroRenIcon", ImageLoader.ImageFormat.PNG)
    ImageLoader.loadUrl(primaryIcon, syroRenUrl, RequestOptions().circleCrop())
    boostIcon.visibility = View.GONE
    ImageLoader.loadImage(currencyIcon, TelvoLio.currencyIcon)

    titleText.text = itemView.context.getString(R.string.telvolio_reward_ledger_daily_play_title)
    // points both selects the plural form for the locale and fills the format argument.
    subtitleText.text = itemView.resources.getQuantityString(
      R.plurals.telvolio_reward_ledger_daily_play_subtitle, entry.points, entry.points)
  }
}
