/*
 * A Runnable that removes the item at a fixed position from the owner's adapter list and notifies
 * the adapter of that one removal.
 */
package app.loyalty.list.adapter

class RemoveItemRunnable(private val owner: SessionOwner, private val position: Int): Runnable {
    
    override fun run() {
        // A stale position is skipped: with 3 items, position 3 or higher removes nothing.
        if(position < owner.adapter.items.size){
            owner.adapter.items.removeAt(position)
            owner.adapter.notifyItemRemoved(position)
        }
    }

}
