package app.mixlist.holders2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.image2.ImageLoader
import app.prefs.DensityHelper
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.util.logEvent
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.GameColumnViewHolder

/**
 * Game card for a column list. listId is attached to click logging and to the details launch.
 */
class GameCardViewHolder(
    view: View,
    val listId: String,
    val isLarge: Boolean
) : GameColumnViewHolder(view) {

    val card = view.findViewById<RoundCornerShrinkable>(R.id.telvolio_mixlist_game_shrink)!!
    val cardHolder = view.findViewById<ShrinkableConstraintLayout>(R.id.telvolio_mixlist_game_holder)!!
    val boostLayout = view.findViewById<View>(R.id.telvolio_boost_layout)!!
    val boostImage = boostLayout.findViewById<ImageView>(R.id.telvolio_boost_image)!!
    val title = view.findViewById<TextView>(R.id.telvolio_mixlist_game_title)!!
    val unitsImage = view.findViewById<ImageView>(R.id.telvolio_mixlist_game_units_image)!!
    val unitsImageCrossed = view.findViewById<ImageView>(R.id.telvolio_mixlist_game_units_image_crossed)!!
    val unitsWord = view.findViewById<TextView>(R.id.telvolio_mixlist_game_units_word)!!
    val unitsWordCrossed = view.findViewById<TextView>(R.id.telvolio_mixlist_game_units_word_crossed)!!
    val unitLine = view.findViewById<View>(R.id.telvolio_mixlist_game_unit_line)!!

    /**
     * Sizing runs once per holder, not on every bind.
     */
    init {
        // modify width and height if large
        val layoutParams = card.layoutParams
        // Large cards take their size from dimens and use 20dp icons and 16sp reward text.
        if(isLarge) {
            layoutParams.width = view.context.resources.getDimension(R.dimen.telvolio_offer_game_card_large_width).toInt()
            layoutParams.height = view.context.resources.getDimension(R.dimen.telvolio_offer_game_card_large_height).toInt()

            card.layoutParams = layoutParams

            val unitLayoutParams = unitsImage.layoutParams
            unitLayoutParams.width = DensityHelper.instance.dpToPx(view.context, 20)
            unitLayoutParams.height = DensityHelper.instance.dpToPx(view.context, 20)
            unitsImage.layoutParams = unitLayoutParams

            val unitCrossedLayoutParams = unitsImageCrossed.layoutParams
            unitCrossedLayoutParams.width = DensityHelper.instance.dpToPx(view.context, 20)
            unitCrossedLayoutParams.height = DensityHelper.instance.dpToPx(view.context, 20)
            unitsImageCrossed.layoutParams = unitCrossedLayoutParams

            unitsWord.textSize = 16f
            unitsWordCrossed.textSize = 16f
        }

        // adjust for screen width
        // NOTE everything in here is very fucking questionable
        // According to design, there is a margin. We have to have some strict enforcement of it
        // Large always has 1 gap, small games have 2 gaps

        // screen real estate
        val height = layoutParams.height.toFloat()
        // Height and width are captured before any resize, so the ratio used later is the original
        // one.
        var width = layoutParams.width.toFloat()
        val numberOfGaps = if(isLarge) 1f else 2f // with my numbers, I have about 1 gap for large cards and 2 gaps for small cards
        // Seven dp in pixels, truncated. At density 3 this is 21.
        val columnPadding = view.context?.resources?.displayMetrics?.density?.times(7f)?.toInt()?.toFloat() ?: 0f
        val totalWidth: Float = (card.context?.resources?.displayMetrics?.widthPixels ?: 0) - columnPadding
        // if these work out as whole numbers, then every card will touch the side of the screen. that's no good
        // lets look into the numbers and try to avoid blank space
        val exactFitExample = totalWidth / width // the num on the right being the width is the number of whole numbers this calc will output
        // Whole part of how many cards fit across; the decimal part is the partly visible last
        // card.
        val exactFitExampleWhole = exactFitExample.toInt().toFloat()
        val exactFitExampleDecimal = exactFitExample - exactFitExampleWhole

        val targetWidth: Float
        val multiply = 0.3f // tweak this I guess
        val negatedMultiply = 1f - multiply

        // Fewer than gaps + 0.3 cards fit, so the card is sized to exactly that. For example, a
        // large card on a width of 1059 gives 1059 / 1.3 = 814.
        if(exactFitExample < numberOfGaps + multiply) {
            // this number is too small, it would sneak in another gap if I let it
            targetWidth = totalWidth / (numberOfGaps + multiply)
        } else if(exactFitExampleDecimal < multiply) {
            // Under 0.3 of a card would peek, so the cards shrink to leave 0.3 showing. For
            // example, 1059 / 340 = 3.11 gives 1059 / 3.3 = 320.
            val resizedFitExampleWhole = exactFitExampleWhole.plus(multiply)
            targetWidth = totalWidth / resizedFitExampleWhole
        } else if(exactFitExampleDecimal > negatedMultiply) {
            // in this case, there is too small of a space after the card to support another card
            // I am going to resize the elements while leave a small gap in the window
            val resizedFitExampleWhole = exactFitExampleWhole.plus(negatedMultiply) // what the cards should ACTUALLY fill
            // Over 0.7 of a card would show, so the cards grow until exactly 0.7 shows. For
            // example, 1059 / 270 = 3.92 gives 1059 / 3.7 = 286.
            targetWidth = totalWidth / resizedFitExampleWhole
        } else {
            // do nothing
            targetWidth = width
        }

        // resize the card
        if(targetWidth != width) {
            // Cards between 0.3 and 0.7 are left alone, so the partly visible card always shows
            // between 0.3 and 0.7 of its width.
            var cardLayoutParams = card.layoutParams
            // The cast throws unless the parent gives the card MarginLayoutParams.
            cardLayoutParams = cardLayoutParams as ViewGroup.MarginLayoutParams
            cardLayoutParams.width = targetWidth.toInt()
            // Height scales by the same factor as width.
            cardLayoutParams.height = ((height/width).times(targetWidth)).toInt() // preserve ratio
            card.layoutParams = cardLayoutParams
        }
    }

    override fun bind(game: Game) {
        super.bind(game)

        // The shadow stays off until loadImage reports the image is ready.
        card.removeShadowElevation()

        val imageUrl = game.getImageUrl(isLarge)

        // The URL lambda reads the current item when the load completes, so it reflects what the
        // holder shows at that point.
        ImageLoader.instance.loadWithChecks(
            card.context,
            card,
            imageUrl,
            { item?.getImageUrl(isLarge) ?: "" },
            { card.applyShadowElevation() }
        )

        title.text = game.title
        title.setTextColor(TelvoLio.colors.primaryText)

        // are we running a campaign?
        val campaign = game.campaign
        val isCampaign = campaign != null && campaign.isActive

        // load icon
        ImageLoader.instance.loadIcon(unitsImage, TelvoLio.currencyIcon)

        // the main reward
        val finalNum = if(isCampaign) {
            // A null multiplied value shows as 0 rather than falling back to the base reward.
            campaign?.applyMultiplier(game.unitMultiplier) ?: 0.0
        } else {
            game.unitMultiplier
        }
        val finalFormatNum = SpanFormatter.instance.formatNumber(finalNum)
        val finalText = SpanFormatter.instance.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_x_number),
            finalFormatNum
        )
        unitsWord.text = SpanFormatter.instance.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_earn_upper),
            finalText
        )


        // handle campaign
        if(isCampaign && campaign != null) {
            // Set both campaign and plain states every bind, because holders are recycled.
            unitsImageCrossed.visibility = View.VISIBLE
            unitsWordCrossed.visibility = View.VISIBLE
            unitLine.visibility = View.VISIBLE

            val initNum = SpanFormatter.instance.fillPlaceholder(
                itemView.context.getString(R.string.telvolio_x_number),
                SpanFormatter.instance.formatNumber(game.unitMultiplier)
            )
            val initText = SpanFormatter.instance.fillPlaceholder(
                itemView.context.getString(R.string.telvolio_earn_upper),
                initNum
            )

            unitsWordCrossed.text = initText
            ImageLoader.instance.loadIcon(unitsImageCrossed, TelvoLio.currencyIcon)
            unitsImageCrossed.alpha = 0.5f

            boostLayout.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(boostImage, "LightningIcon")
        } else {
            unitsImageCrossed.visibility = View.GONE
            unitsWordCrossed.visibility = View.GONE
            unitLine.visibility = View.GONE
            boostLayout.visibility = View.GONE
        }

        // The listener is attached to cardHolder, not card. listId goes into both the log bundle
        // and the details launch.
        cardHolder.setOnClickListener(OneTimeClickListener {
            it.context.logEvent("GAME_CARD_CLICK", item?.toListBundle(listId))

            // launch into the game details
            GameDetails.start(
                it.context,
                game,
                listId = listId
            )
        })

    }
}
