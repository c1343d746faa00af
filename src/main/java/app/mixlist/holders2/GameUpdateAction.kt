/*
 * Stores a newly supplied image URL as the game's full image, then reapplies the card's shadow
 * elevation.
 */
package app.mixlist.holders2

import com.brinetia.loyaltyplaymixlist.data.Game

internal class GameUpdateAction(
    private val holder: OldGameViewHolder,
    private val game: Game
) : (String) -> Unit {
    override fun invoke(url: String) {
        game.fullImg = url
        holder.card.applyShadowElevation()
    }
}
