/*
 * A paging, full-screen ledger built on LedgerFragment. Its overrides supply the adapter, the next
 * start time, page fetches from RewardLedgerRepository and the empty message, while LedgerFragment
 * decides when to call them. Each page starts at the timestamp of the adapter's last timestamped
 * item. Hooks that need a context return null or do nothing once the fragment has no context.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.os.Bundle
import androidx.emoji.text.EmojiCompat
import app.util.logEvent
import app.rewards.ledger.LedgerAdapter
import app.rewards.ledger.LedgerEntry
import app.rewards.ledger.LedgerFragment
import app.rewards.ledger.RewardLedgerRepository
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter

internal class RewardLedgerFragment: LedgerFragment<LedgerEntry>() {

    /**
     * Row that only marks a page load in progress, flagged by isEnabled.
     */
    class LoadingTransaction(timestamp: Long): LedgerEntry(timestamp) {
        override fun isEnabled(): Boolean = true
    }

    /**
     * If the last timestamped item has timestamp 5000, the next page is fetched from 5000. An
     * empty adapter, or one that is not a LedgerAdapter, gives 0, the same start as the first
     * load.
     */
    override val startTime: Long
        get() = (adapter as? LedgerAdapter)?.lastTimestampedItem()?.timestamp ?: 0

    override val emptyMessage: CharSequence?
        get() {
            val ctx = context ?: return null
            return EmojiCompat.get().process(ctx.getString(R.string.telvolio_reward_ledger_dropdown_empty))
        }

    override fun createAdapter(): PaginatedAdapter<LedgerEntry>? = context?.let{ ctx -> LedgerAdapter(ctx, false) }

    /**
     * With no context this returns null, the same result as a fetch that produced nothing.
     */
    override suspend fun loadPage(from: Long): List<LedgerEntry>? = context?.let{ ctx -> RewardLedgerRepository.fetchLedger(ctx, from) }

    /**
     * Here this only logs the size of the first fetch. Nothing is allocated in the adapter.
     */
    override fun reserveSpace(howMuch: Int) {
        val bundle = Bundle()
        bundle.putInt("NUM_TRANSACTIONS", howMuch)
        context?.logEvent("LEDGER_FIRST_FETCH_SUCCESS", bundle)
    }

    override fun onItemsFetched(howMuch: Int) {
        val bundle = Bundle()
        bundle.putInt("NUM_TRANSACTIONS", howMuch)
        context?.logEvent("LEDGER_PAGE_SUCCESS", bundle)
    }

    override fun appendItems(itemList: List<LedgerEntry>) {
        (adapter as? LedgerAdapter)?.addItems(itemList)
    }

    /**
     * The loader row carries timestamp 0 and goes in through addLoader, not through addItems.
     */
    override fun onLoadStarted() {
        (adapter as? LedgerAdapter)?.addLoader(LoadingTransaction(0))
    }

    /**
     * Only clears the adapter's items. No listener is registered here.
     */
    override fun attachListeners() {
        (adapter as? LedgerAdapter)?.clearItems()
    }

    override fun release() { }
}
