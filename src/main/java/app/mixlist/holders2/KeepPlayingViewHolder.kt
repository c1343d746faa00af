/*
 * Binds a keep-playing game card. renderGame resets the recycled card, then fills progress, level,
 * title and the boost badge. It loads the card image either directly from bestImage with Glide or
 * through the blurred loader when bestImage is empty, and it wires fresh info and play touch
 * listeners for the bound game. startInstall and showInstallDialog launch the install screen or an
 * install prompt that starts the redirect service and opens the market intent.
 */
package app.mixlist.holders2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.base2.InstallDialog
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import com.bumptech.glide.Glide
import com.brinetia.telvolio.R
import com.brinetia.telvolio.game.InstallActivity
import com.brinetia.telvolio.services.InstallRedirectService
import com.brinetia.telvolio.views.ExpProgressBar
import com.brinetia.telvolio.views.graphics.RoundCornerShrinkable
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.mixlist.viewholders.KeepPlayingGameHolder

class KeepPlayingViewHolder(view: View) : KeepPlayingGameHolder(view) {
    val card = view.findViewById<RoundCornerShrinkable>(R.id.telvolio_keep_playing_game_shrink)
    val progressBar = view.findViewById<ExpProgressBar>(R.id.telvolio_keep_playing_game_progress)
    val titleText = view.findViewById<TextView>(R.id.telvolio_keep_playing_game_title)
    val playButton = view.findViewById<View>(R.id.telvolio_keep_playing_play_button)
    val infoButton = view.findViewById<View>(R.id.telvolio_keep_playing_info_button)
    val boostLayout = view.findViewById<View>(R.id.telvolio_boost_layout)
    val boostImage = boostLayout.findViewById<ImageView>(R.id.telvolio_boost_image)
    val boostedBottom = view.findViewById<View>(R.id.telvolio_keep_playing_bottom_boosted)
    val levelText = view.findViewById<TextView>(R.id.telvolio_keep_playing_level)
    val playSymbol = view.findViewById<ImageView>(R.id.telvolio_keep_playing_play_symbol)
    var playable = true

    /**
     * Stored in playable, so the two names read and write the same flag.
     */
    override var disableImpressions: Boolean
        get() = playable
        set(value) {
            playable = value
        }

    override fun renderGame(game: Game) {
        // renderGame runs on every bind of a reused holder, so card state left by the previous
        // game is reset first; the shadow is removed here and reapplied once an image has loaded.
        card.touchListeners.clear()
        card.resizeDelay = 0
        card.unshrinkOnCancel = true
        card.removeShadowElevation()

        progressBar.setMax(game.gxpForLevel)
        progressBar.setProgress(game.gxp)
        progressBar.setNextRewardValue(game.unitsRewardedAtLevelUp)

        // The level number fills the placeholder in the localized label, which is set on levelText
        // after the boost handling.
        val levelLabel = SpanFormatter
                .fillPlaceholder(itemView.context.getString(R.string.telvolio_level_num),
                        game.gameLevel.toString())

        titleText.text = game.title

        // Show boost if campaign is active
        game.campaign?.let{
            if (it.isActive) {
                boostLayout.visibility = View.VISIBLE
                ImageLoader.loadImage(boostImage, "LightningIcon")
            } else {
                boostLayout.visibility = View.GONE
            }
        } ?: run {
            boostLayout.visibility = View.GONE
        }
        // The boosted bottom strip is hidden in every case.
        boostedBottom.visibility = View.GONE

        levelText.text = levelLabel

        // A non-empty bestImage is loaded directly; otherwise the blurred loader is used with the
        // game's image list.
        if(game.bestImage.isNotEmpty()) {
            val context = card.context
            val url = game.bestImage
            // Read lazily, so it gives the currently bound item's bestImage, or an empty string
            // when no item is bound.
            val urlCheck = { item?.bestImage ?: "" }
            val onLoaded = { card.applyShadowElevation() }
            // The old image is cleared before loading so it does not show under the new game.
            card.showDrawable(null)
            // Skip loading while the hosting activity is finishing or destroyed
            val activity = context as? Activity
            if (activity == null || !activity.isFinishing) {
                if (activity == null || !activity.isDestroyed) {
                    Glide.with(context).load(url).into(ImageLoader.ImageAwareTarget(urlCheck, url, onLoaded, card))
                }
            }
        } else {
            // The first lambda gives the bound item's packageNumber, or an empty string when no
            // item is bound. The second stores the loaded image on the game and restores the
            // shadow.
            ImageLoader.loadBlurredChecked(card, game.imgList, 0.6904762f, 0, game.packageNumber,
                { item?.packageNumber ?: "" },
                { img ->
                    game.fullImg = img
                    card.applyShadowElevation()
                }) {
                // This trailing lambda repeats the direct Glide load of game.bestImage, which was
                // empty when this branch was chosen at bind time.
                val context = card.context
                val url = game.bestImage
                val urlCheck = { item?.bestImage ?: "" }
                val onLoaded = { card.applyShadowElevation() }
                card.showDrawable(null)
                val activity = context as? Activity
                if (activity == null || !activity.isFinishing) {
                    if (activity == null || !activity.isDestroyed) {
                        Glide.with(context).load(url).into(ImageLoader.ImageAwareTarget(urlCheck, url, onLoaded, card))
                    }
                }
            }
        }

        ImageLoader.loadImage(playSymbol, "icon_play")

        // Both listeners are rebuilt on each bind so they act on the current game, not one from an
        // earlier bind.
        infoButton.setOnTouchListener(GameInfoTouchListener(this, game))
        card.removeImageOnCancel = true
        playButton.setOnTouchListener(GameLaunchTouchListener(this, game))
    }

    /**
     * The game travels to InstallActivity as the "game" extra.
     */
    fun startInstall(game: Game) {
        val intent = Intent(itemView.context, InstallActivity::class.java)
        intent.putExtra("game", game)
        itemView.context.startActivity(intent)
    }

    fun showInstallDialog(game: Game) {
        InstallDialog(itemView.context,
                View.OnClickListener {
                    // The redirect service is started before the market intent. If no activity
                    // handles marketIntent, the exception is caught and the service stays started.
                    val intent = Intent(itemView.context, InstallRedirectService::class.java)
                    intent.putExtra("game", game)
                    itemView.context.startService(intent)
                    try {
                        itemView.context.startActivity(game.marketIntent)
                    } catch (e: ActivityNotFoundException) {
                    }
                },
                NoOpClickListener,
                NoOpDismissListener).show()
    }

    /**
     * Singletons passed as the dialog's second and third arguments, so every dialog shares them
     * and allocates no new listeners.
     */
    internal object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // do nothing
        }
    }

    internal object NoOpDismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            // do nothing
        }
    }
}
