/*
 * Callback that receives a selected ledger entry, which may be null.
 */
package app.rewards.ledger

interface LedgerEntryListener {
    fun onEntrySelected(entry: LedgerEntry?)
}
