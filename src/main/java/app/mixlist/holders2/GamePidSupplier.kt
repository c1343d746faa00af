/*
 * Reads the bound game's package number at call time, empty when absent.
 */
package app.mixlist.holders2

internal class GamePidSupplier(private val holder: OldGameViewHolder) : () -> String {
    override fun invoke(): String {
        return holder.item?.game?.packageNumber ?: ""
    }

}
