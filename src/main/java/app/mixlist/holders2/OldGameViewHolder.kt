/*
 * Binds a mixlist game item into a card. It loads the image, fills the title, category and reward
 * text, and opens game details on click. When the game's campaign is active, bindCampaign shows
 * the boosted reward next to the base reward, whose icon is drawn at half opacity, shows the boost
 * badge, and starts a countdown in the category view. The field timer is the state shared across
 * binds: bind cancels any running countdown before choosing a branch, so a recycled holder stops
 * the countdown started for its previous game.
 */
package app.mixlist.holders2

import android.os.CountDownTimer
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.image2.ImageLoader
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.ui.countdown.CountdownTextTimer
import app.util.logEvent
import com.bumptech.glide.Glide
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistGameItem
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.MixlistGameHolder

class OldGameViewHolder(
    view: View
) : MixlistGameHolder(view) {

    val card = view.findViewById<RoundCornerShrinkable>(R.id.telvolio_mixlist_old_game_shrink)!!

    val boostLayout = view.findViewById<View>(R.id.telvolio_boost_layout)!!
    val boostImage = boostLayout.findViewById<ImageView>(R.id.telvolio_boost_image)!!

    val title = view.findViewById<TextView>(R.id.telvolio_mixlist_old_game_title)!!
    val category = view.findViewById<TextView>(R.id.telvolio_mixlist_old_game_category)!!

    val unitsImage = view.findViewById<ImageView>(R.id.telvolio_mixlist_old_game_units_image)!!
    val unitsImageCrossed = view.findViewById<ImageView>(R.id.telvolio_mixlist_old_game_units_image_crossed)!!

    val unitsWord = view.findViewById<TextView>(R.id.telvolio_mixlist_old_game_units_word)!!
    val unitsWordCrossed = view.findViewById<TextView>(R.id.telvolio_mixlist_old_game_units_word_crossed)!!

    val unitLine = view.findViewById<View>(R.id.telvolio_mixlist_old_game_unit_line)!!

    /** The running boost countdown, cancelled when the holder is bound again. */
    private var timer: CountDownTimer? = null

    override fun bind(item: MixlistGameItem) {
        super.bind(item)

        val game = item.game

        card.removeShadowElevation()
        val image = game.bestImage

        // A non-empty bestImage is loaded straight through Glide after the card's old drawable is
        // cleared. The target receives the requested URL and a lambda that reads the bestImage of
        // whatever item the holder shows when the load ends.
        if(image.isNotEmpty()) {
            // new image used
            val context = card.context
            card.showDrawable(null)
            // skip loading into a screen that is going away
            val activity = context as? Activity
            // Loading is skipped while the activity is finishing or destroyed. A context that is
            // not an Activity always loads.
            if(activity == null || !activity.isFinishing) {
                if(activity == null || !activity.isDestroyed) {
                    Glide.with(context).load(image).into(
                        ImageLoader.ImageAwareTarget(
                            { this.item?.game?.bestImage ?: "" },
                            image,
                            { card.applyShadowElevation() },
                            card
                        )
                    )
                }
            }
        } else {
            ImageLoader.instance.loadWithChecks(
                card.context,
                card,
                game.bestImage,
                { this.item?.game?.bestImage ?: game.bestImage },
                { card.applyShadowElevation() }
            )
        }

        ImageLoader.instance.loadIcon(unitsImage, TelvoLio.currencyIcon)

        title.text = game.title
        category.text = game.category

        // are we running a campaign?
        timer?.cancel()
        // The countdown was cancelled just above, so the branch taken here alone decides whether a
        // new one runs for this game.
        val campaign = game.campaign
        if(campaign != null && campaign.isActive) {
            // yea, lets boost this game card
            bindCampaign(item, game, campaign)
        } else {
            // Passing null makes formatReward use the base unitMultiplier, and the crossed-out
            // base reward and boost badge are hidden.
            unitsWord.text = formatReward(game, null)
            unitsImageCrossed.visibility = View.GONE
            unitsWordCrossed.visibility = View.GONE
            unitLine.visibility = View.GONE

            boostLayout.visibility = View.GONE
        }


        card.setOnClickListener(OneTimeClickListener {
            // The event logs the holder's current item, read when the click happens, while
            // GameDetails gets the game captured when bind ran.
            it.context.logEvent("GAME_CARD_CLICK", this.item?.game?.toBundle())

            GameDetails.start(it.context, game)
        })
    }

    /**
     * Nests the formatted number into telvolio_x_number, then that result into
     * telvolio_earn_upper. An active campaign shows its multiplied value. Otherwise the base
     * multiplier is shown.
     */
    fun formatReward(game: Game, campaign: Campaign?) : String {
        return SpanFormatter.instance.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_earn_upper),
            SpanFormatter.instance.fillPlaceholder(
                itemView.context.getString(R.string.telvolio_x_number), SpanFormatter.instance.formatNumber(
                    if(campaign != null && campaign.isActive) {
                        // Only this branch changes the number; the same two string templates wrap
                        // either value.
                        campaign.applyMultiplier(game.unitMultiplier)
                    } else {
                        game.unitMultiplier
                    }
                )
            )
        )
    }

    fun bindCampaign(item: MixlistGameItem, game: Game, campaign: Campaign) {
        // The boosted value goes on unitsWord and the unboosted multiplier on unitsWordCrossed, so
        // both stay visible during a campaign.
        unitsWord.text = formatReward(game, campaign)
        unitsImageCrossed.visibility = View.VISIBLE
        unitsWordCrossed.visibility = View.VISIBLE
        unitLine.visibility = View.VISIBLE

        unitsWordCrossed.text = SpanFormatter.instance.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_earn_upper),
            SpanFormatter.instance.fillPlaceholder(
                itemView.context.getString(R.string.telvolio_x_number),
                SpanFormatter.instance.formatNumber(game.unitMultiplier)
            )
        )
        ImageLoader.instance.loadIcon(unitsImageCrossed, TelvoLio.currencyIcon)
        unitsImageCrossed.alpha = 0.5f

        boostLayout.visibility = View.VISIBLE
        ImageLoader.instance.loadImage(boostImage, "LightningIcon")

        // The countdown runs for campaign.timeLeft with one-second ticks and writes into category,
        // overwriting the category text set in bind. On finish it calls bind with the captured
        // item, which cancels the timer and rebinds; a campaign no longer active then falls into
        // the branch that hides the boost views.
        timer = CountdownTextTimer(
            itemView.context.getString(R.string.telvolio_boost_ends_in_lower),
            itemView.context,
            true,
            false,
            true,
            category,
            {
                // finish
                // the campaign is over, just reprint this object bind thinkey
                // todo add a callback to the container so that all of the views update at once
                bind(item)
            },
            campaign.timeLeft,
            campaign.timeLeft,
            1000L
        )
        // The timer is stored before it starts, so the next bind can cancel it.
        timer?.start()
    }
}
