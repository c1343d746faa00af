/*
 * Renders the pinned game banner. onPinnedGameChanged picks a banner image by screen width, shows
 * a boost countdown for an active non-global campaign and, for any active campaign, puts the rate
 * button in its boosted form. updatePinnedButton builds the button's rate text from the item's
 * multiplier, loads its inline icons through Glide and wires the click that logs an event and
 * opens game details. The timer's finish callback and the delayed handler post both call
 * updatePinnedButton(null), which returns the button to its plain form.
 */
package app.mixlist.holders2

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.image2.ImageLoader
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.ui.countdown.CountdownTextTimer
import app.util.isNotNullOrEmpty
import app.util.logEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.PinnedGameHolder

class PinnedGameViewHolder(view: View) : PinnedGameHolder(view) {


    private val container: ViewGroup = view.findViewById(R.id.pinned_game_holder)
    private val image: ImageView = view.findViewById(R.id.pinned_game_holder_image)
    private val button: RoundButton = view.findViewById(R.id.pinned_game_holder_button)
    private val boostLayout: ConstraintLayout = view.findViewById(R.id.pinned_game_holder_boost_layout)
    private val lightningIcon: ImageView = view.findViewById(R.id.pinned_game_holder_lightning_boost)
    private val boostEndsInText: TextView = view.findViewById(R.id.pinned_game_holder_boost_ends_in)

    override fun onPinnedGameChanged(game: Game?) {
        image.setImageDrawable(null)
        // A null game hides the whole container. The image was already cleared above, so a later
        // show starts blank.
        if (game == null) {
            this.container.visibility = View.GONE
            return
        }
        // With density 2.0 the threshold is 1200 px, so a 1080 px wide screen uses pinUrl even
        // when pinUrlWide is set.
        val displayMetrics = itemView.context.resources.displayMetrics
        // Screens at least 600dp wide use the wide pin image when one is set
        val url = if (displayMetrics.widthPixels >= (displayMetrics.density * 600).toInt() && isNotNullOrEmpty(game.pinUrlWide)) game.pinUrlWide else game.pinUrl
        ImageLoader.loadImage(this.image, url)
        this.container.visibility = View.VISIBLE

        val campaign = game.campaign
        // Only a campaign that is active and not global gets the countdown row. When the timer
        // finishes, it hides the row and reverts the button.
        if (campaign != null && campaign.isActive && !campaign.isGlobal) {
            this.boostLayout.visibility = View.VISIBLE
            ImageLoader.loadImage(this.lightningIcon, "LightningIcon")
            this.campaignTimer = (
                CountdownTextTimer(
                    itemView.context.getString(R.string.telvolio_boost_ends_in),
                    itemView.context,
                    false,
                    true,
                    false,
                    this.boostEndsInText,
                    {
                        this.boostLayout.visibility = View.GONE
                        updatePinnedButton(null)
                    },
                    campaign.timeLeft,
                    campaign.timeLeft,
                    1000
                ).start()
            )

        } else {
            this.boostLayout.visibility = View.GONE
        }

        // Active campaigns of both kinds start boosted. A global campaign has no timer, so a
        // delayed post on handler reverts the button after timeLeft, which postDelayed reads as
        // milliseconds.
        if (campaign != null && campaign.isActive) {
            updatePinnedButton(campaign)
            if (campaign.isGlobal) {
                handler.postDelayed({ updatePinnedButton(null) }, campaign.timeLeft)
            }
        } else {
            updatePinnedButton(null)
        }
    }

    private fun updatePinnedButton(campaign: Campaign?) {
        val context = itemView.context
        val item = item
        // With no item or game, the base is 0.0, so the text still formats a number. When a
        // campaign is passed, its applyMultiplier result replaces the base.
        val baseMultiplier = item?.game?.unitMultiplier ?: 0.0
        val multiplier = campaign?.applyMultiplier(baseMultiplier) ?: baseMultiplier
        val xRate = SpanFormatter.fillPlaceholder(
            context.getString(R.string.telvolio_x_number),
            SpanFormatter.formatNumber(multiplier)
        )
        // The boosted text uses a different string resource but receives the same xRate.
        if (campaign != null && campaign.isActive) {
            button.text = SpanFormatter.fillPlaceholder(
                context.getString(R.string.telvolio_pinned_game_button_text_boosted),
                xRate
            )
            // The software layer is set only below Android M (API 23), and it is set before each
            // icon load.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                button.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            // The currency icon load is nested inside the lightning icon's callback so that both
            // drawables are available together. They are passed in list order and matched to the
            // "~B~" and "~C~" tokens.
            Glide.with(context)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load("https://assets.rewards.example/assets/tp/telvolio/images/LightningIcon" + ImageLoader.ImageFormat.SVG.value)
                .apply(RequestOptions().override(44))
                .into(ImageLoader.DrawableTarget {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        button.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    }
                    Glide.with(context)
                        .asDrawable()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .load(TelvoLio.currencyIcon)
                        .apply(RequestOptions().override(44))
                        .into(ImageLoader.DrawableTarget { currencyIcon: Drawable ->
                            button.setImages(
                                listOf(it, currencyIcon),
                                listOf("~B~", "~C~")
                            )
                        })
                })

        } else {
            button.text = SpanFormatter.fillPlaceholder(
                context.getString(R.string.telvolio_pinned_game_button_text),
                xRate
            )
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                button.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            // The plain form loads only the currency icon, paired with the "~C~" token.
            Glide.with(context)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(TelvoLio.currencyIcon)
                .apply(RequestOptions().override(44))
                .into(ImageLoader.DrawableTarget {
                    button.setImages(
                        listOf(it),
                        listOf("~C~")
                    )
                })
        }

        // The click handler reads the holder's item when tapped, not at bind time. It does nothing
        // unless the game has a non-empty packageNumber.
        button.setOnClickListener(OneTimeClickListener { v ->
            val game = this@PinnedGameViewHolder.item?.game
            val pid = game?.packageNumber
            if (game != null && pid != null && pid.isNotEmpty()) {
                // The event is logged before game details open, with the package number stored
                // under "PID".
                logEvent(v.context, "PINNED_PICK_GAME", Bundle().apply {
                    putString("PID", game.packageNumber)
                })
                GameDetails.start(context, game)
            }
        })
    }
}
