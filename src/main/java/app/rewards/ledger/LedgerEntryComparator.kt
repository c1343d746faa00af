/*
 * Orders ledger entries by timestamp, newest first, so 200 sorts before 100.
 */
package app.rewards.ledger

import kotlin.comparisons.compareValues

class LedgerEntryComparator : Comparator<LedgerEntry> {
    override fun compare(e1: LedgerEntry, e2: LedgerEntry): Int {
        return compareValues(e2.timestamp, e1.timestamp)
    }
}
