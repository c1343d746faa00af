/*
 * Predicate that is true for entries failing isValid; fetchLedger removes them through the shared
 * instance.
 */
package app.rewards.ledger

class PendingEntryFilter : Function1<LedgerEntry, Boolean> {
    override fun invoke(e: LedgerEntry): Boolean {
        return !e.isValid()
    }

    companion object {
        val instance = PendingEntryFilter()
    }
}
