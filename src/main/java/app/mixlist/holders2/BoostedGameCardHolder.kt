/*
 * Binds one boosted Game to a card view: its title, its cover image, its earn-rate text, a boost
 * countdown and a click that opens the game details. The cover comes from bestImage through Glide
 * when that URL is set. Otherwise it comes from a blurred load of imgList, whose third callback
 * repeats the Glide load. When the game's campaign is active, the boosted multiplier is shown next
 * to a crossed-out base rate at half alpha, and the lightning boost layout appears. Each bindGame
 * call resets the shadow and the timer before redrawing, so the holder can be rebound to another
 * game.
 */
package app.mixlist.holders2

import android.app.Activity
import android.view.View
import android.view.ViewGroup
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
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.BoostedGameHolder

/**
 * The callback is passed straight to BoostedGameHolder, and this class never calls it.
 */
class BoostedGameCardHolder(view: View, callback: ((String) -> Unit)) : BoostedGameHolder(view, callback) {

    private val shrinkCard = view.findViewById<RoundCornerShrinkable>(R.id.telvolio_boosted_game_shrink)
    private val categoryText = view.findViewById<TextView>(R.id.telvolio_boosted_game_category)

    private val boostLayout = view.findViewById<ViewGroup>(R.id.telvolio_boost_layout)
    private val boostImage = boostLayout.findViewById<ImageView>(R.id.telvolio_boost_image)
    private val endsInText = view.findViewById<TextView>(R.id.telvolio_boosted_game_ends_in)
    private val boostedBadge = view.findViewById<ImageView>(R.id.telvolio_boosted_game_bottom_boosted)
    private val unitsImage = view.findViewById<ImageView>(R.id.telvolio_boosted_game_units_image)
    private val unitsImageCrossed = view.findViewById<ImageView>(R.id.telvolio_boosted_game_units_image_crossed)
    private val unitsWord = view.findViewById<TextView>(R.id.telvolio_boosted_game_units_word)
    private val unitsWordCrossed = view.findViewById<TextView>(R.id.telvolio_boosted_game_units_word_crossed)
    private val unitLine = view.findViewById<View>(R.id.telvolio_boosted_game_unit_line)
    override fun bindGame(game: Game) {
        categoryText.text = game.title
        // Elevation is dropped until an image arrives, and only the image-load callbacks below put
        // it back.
        shrinkCard.removeShadowElevation()
        cancelUnlockTimer()
        if (game.bestImage.isNotEmpty()) {
            val context = shrinkCard.context
            shrinkCard.showDrawable(null)
            // Skip loading while the hosting activity is finishing or destroyed
            val activity = context as? Activity
            // A context that is not an Activity gives null here, so both checks pass and the load
            // still runs.
            if (activity?.isFinishing != true && activity?.isDestroyed != true) {
                Glide.with(context)
                    .load(game.bestImage)
                    .into(
                        ImageLoader.ImageAwareTarget({ item?.bestImage ?: "" }, game.bestImage, { shrinkCard.applyShadowElevation() },
                            shrinkCard
                        )
                    )
            }

        } else {
            // The second lambda runs with the loaded result, caches it in game.fullImg and
            // restores the shadow. The third repeats the Glide bestImage load behind the same
            // Activity check.
            ImageLoader.instance.loadBlurredChecked(shrinkCard, game.imgList, 1.7619047f, 1, game.packageNumber, { item?.packageNumber ?: "" }, {
                    game.fullImg = it
                    shrinkCard.applyShadowElevation()
                }, {
                    val context = shrinkCard.context
                    shrinkCard.showDrawable(null)
                    val activity = context as? Activity
                    if (activity?.isFinishing != true && activity?.isDestroyed != true) {
                        Glide.with(context)
                            .load(game.bestImage)
                            .into(
                                ImageLoader.ImageAwareTarget({ item?.bestImage ?: "" }, game.bestImage, { shrinkCard.applyShadowElevation() },
                                    shrinkCard
                                )
                            )
                    }
                })
        }
        val campaign = game.campaign
        // A null campaign and an inactive one are both treated as no boost.
        val hasCampaign = campaign?.isActive == true
        ImageLoader.instance.loadIcon(unitsImage, TelvoLio.currencyIcon)
        // Example: with no active campaign and unitMultiplier 3, the text uses 3. With an active
        // campaign it uses applyMultiplier(3), and it uses 0 only if that returns null.
        val multiplier = if(hasCampaign) campaign?.applyMultiplier(game.unitMultiplier) ?: 0 else game.unitMultiplier
        val formattedMultiplier = SpanFormatter.instance.formatNumber(multiplier)
        // The formatted number is first placed in the x-number template, and that result is placed
        // in the earn template. ComingSoonGameViewHolder builds its earn text the same way.
        unitsWord.text = SpanFormatter.instance.fillPlaceholder(
            itemView.context.getString(R.string.telvolio_earn_upper),
            SpanFormatter.instance.fillPlaceholder(itemView.context.getString(R.string.telvolio_x_number), formattedMultiplier))

        // Every boost-only view gets an explicit visibility in both branches. So rebinding from a
        // boosted game to a plain one hides the crossed-out base rate and the lightning layout.
        if (hasCampaign) {
            unitsImageCrossed.visibility = View.VISIBLE
            unitsWordCrossed.visibility = View.VISIBLE
            unitLine.visibility = View.VISIBLE
            // The crossed line repeats the earn text with the unboosted game.unitMultiplier, so it
            // sits beside the boosted value.
            val origMult = SpanFormatter.instance.fillPlaceholder(itemView.context.getString(R.string.telvolio_x_number),
                SpanFormatter.instance.formatNumber(game.unitMultiplier))
            val origEarn = SpanFormatter.instance.fillPlaceholder(itemView.context.getString(R.string.telvolio_earn_upper), origMult)
            unitsWordCrossed.text = origEarn
            ImageLoader.instance.loadIcon(unitsImageCrossed, TelvoLio.currencyIcon)
            unitsImageCrossed.alpha = .5f
            boostLayout.visibility = View.VISIBLE
            ImageLoader.instance.loadImage(boostImage, "LightningIcon")
        } else {
            unitsImageCrossed.visibility = View.GONE
            unitLine.visibility = View.GONE
            unitsWordCrossed.visibility = View.GONE
            boostLayout.visibility = View.GONE
        }

           cancelUnlockTimer()
            val context = itemView.context
            // The timer is built for every game, not only boosted ones; with no campaign, both
            // duration arguments are 0L.
            CountdownTextTimer(
            itemView.context.getString(R.string.telvolio_boost_ends_in_lower),
            context,
            true,
            false,
                true,
            endsInText,
            {
                // On expiry the event is logged before expireBoost is called with the bound game's
                // packageNumber.
                context.logEvent("CAMPAIGN_EXPIRED")
                expireBoost(game.packageNumber)
            },
            campaign?.timeLeft ?: 0L,
            campaign?.timeLeft ?: 0L,
            1000L).start()
        ImageLoader.instance.loadImage(boostedBadge, "LightningIcon")

       shrinkCard.setOnClickListener(OneTimeClickListener { v ->
                v.context.logEvent("BOOSTED_CARD_CLICK", item?.toBundle())
                GameDetails.start(v.context, game)
        })
    }
}
