/*
 * Clears the card's drawable and starts a Glide load of the game's best image into an
 * ImageAwareTarget. The target gets the URL captured now, a lambda that rereads the holder's
 * current item each time it is called, and a callback that applies the card's shadow elevation
 * once the image loads.
 */
package app.mixlist.holders2

import android.app.Activity
import app.image2.ImageLoader.ImageAwareTarget
import com.bumptech.glide.Glide
import com.brinetia.loyaltyplaymixlist.data.Game

internal class GameImageLoader(
    private val holder: OldGameViewHolder,
    private val game: Game
) : () -> Unit {
    override fun invoke() {
        val context = holder.card.context
        val card = holder.card
        val primaryImage = game.bestImage
        val urlProvider = { holder.item?.game?.bestImage ?: "" }
        val onImageLoaded = { holder.card.applyShadowElevation() }
        card.showDrawable(null)
        val activity = context as? Activity
        // The load is skipped for a finishing or destroyed activity, while a context that is not
        // an activity always loads.
        if (activity == null || (!activity.isFinishing && !activity.isDestroyed)) {
            Glide.with(context)
                .load(primaryImage)
                .into(
                    ImageAwareTarget(
                        urlProvider = urlProvider,
                        initialUrl = primaryImage,
                        onImageLoaded = onImageLoaded,
                        card = card
                    )
                )
        }
    }
}
