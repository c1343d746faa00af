/*
 * Reads the bound game's best image at call time, empty when absent.
 */
package app.mixlist.holders2

internal class GameIconUrlSupplier(private val holder: OldGameViewHolder) : () -> String {
    override fun invoke(): String {
        return holder.item?.game?.bestImage ?: ""
    }
}
