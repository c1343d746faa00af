/*
 * Finds the row by package number when it runs rather than when it is built, so earlier removals
 * that shift positions don't misplace it; an absent pid changes nothing.
 */
package app.mixlist.loader

import com.brinetia.loyaltyplaymixlist.mixlist.adapters.ListHolderAdapter

/**
 * Removes the game with the given pid from the adapter's rows, if it is still there.
 */
class GameRemover(private val adapter: ListHolderAdapter, private val pid: String) : Runnable {
    override fun run() {
        val index = adapter.items.indexOfFirst { it.packageNumber == pid }
        if (index >= 0) {
            adapter.items.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }
}
