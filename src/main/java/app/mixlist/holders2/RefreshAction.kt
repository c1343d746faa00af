/*
 * Reapplies the holder card's shadow elevation when invoked.
 */
package app.mixlist.holders2

internal class RefreshAction(private val holder: OldGameViewHolder) : () -> Unit {
    override fun invoke() {
        holder.card.applyShadowElevation()
    }
}
