/*
 * Fetches the reward ledger from the loyalty client on the IO dispatcher and turns it into typed
 * entries. A failed request yields null. On success the rows are filtered through
 * PendingEntryFilter and sorted newest first by LedgerEntryComparator. They are stored in
 * ledgerCache only when ts is 0.
 */
package app.rewards.ledger

import android.content.Context
import app.network.loyalty.DelayFetchLambda
import app.network.loyalty.LoyaltyRepository
import app.network.route.RouteResult
import app.base2.ErrorDialog
import app.util.executeRequest
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

object RewardLedgerRepository {
    /**
     * Shared by all callers. It holds the last ledger fetched with ts 0, already filtered and
     * sorted.
     */
    val ledgerCache = mutableListOf<LedgerEntry>()

    /**
     * Returns null after showing an error dialog on failure. Only a fetch with ts 0 refreshes
     * ledgerCache.
     */
    suspend fun fetchLedger(ctx: Context, ts: Long): List<LedgerEntry>? {
        val result = executeRequest(
            LoyaltyRepository.client,
            ctx,
            Dispatchers.IO, DelayFetchLambda(ts)
        )

        when (result) {
            is RouteResult.Failure -> {
                ErrorDialog(ctx, result.domain, result.message, result.code)
                return null
            }

            is RouteResult.Success -> {
                return result.data.let { json ->
                    val ledger = mutableListOf<LedgerEntry>()
                    val array = JSONParser.getJSONArray(json, "ledger")
                    for (i in 0 until array.length()) {
                        // A missing element is replaced by an empty object so the loop can go on
                        // parsing the rest.
                        val jsonObj = JSONParser.getJSONObjectAt(array, i) ?: JSONObject()
                        // Only dp and gl_up rows become entries, and any other type is skipped.
                        when (JSONParser.getString(jsonObj, "type")) {
                            "dp" -> ledger.add(LedgerEntry.DpLedgerEntry(jsonObj))
                            "gl_up" -> ledger.add(LedgerEntry.GlLedgerEntry(jsonObj))
                        }
                    }
                    // Drops each entry whose isValid is false, for example a dp row with amount 0.
                    ledger.removeAll(PendingEntryFilter.instance)
                    // newest entries first
                    if (ledger.size > 1) {
                        ledger.sortWith(LedgerEntryComparator())
                    }
                    // a fetch from timestamp 0 replaces the cached ledger
                    if (ts == 0L) {
                        ledgerCache.clear()
                        ledgerCache.addAll(ledger)
                    }
                    ledger
                }
            }
        }

        return emptyList()
    }
}
