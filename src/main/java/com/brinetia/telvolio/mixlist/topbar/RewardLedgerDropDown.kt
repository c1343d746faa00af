/*
 * A ConstraintLayout acting as a TopBarController that shows a short ledger summary and a button
 * that opens RewardLedgerActivity. refresh applies the theme colors and texts, wires the button,
 * attaches the adapter and a vertical layout manager to the recycler, and then either fetches the
 * ledger or shows RewardLedgerRepository.ledgerCache. loadTransactions shows the loader, clears
 * the list and fetches on the main dispatcher. showTransactions replaces the adapter contents and
 * switches between the list and the empty message. The single adapter instance lives as long as
 * this view and is reused by every refresh.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.text.EmojiCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.logEvent
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.rewards.ledger.LedgerAdapter
import app.rewards.ledger.LedgerEntry
import app.rewards.ledger.RewardLedgerRepository
import app.rewards.ledger.TopBarController
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.LoaderView
import com.brinetia.telvolio.views.text.TelvoLioTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RewardLedgerDropDown(
        context: Context, attrs: AttributeSet
): ConstraintLayout(
        context, attrs
), TopBarController {

    /**
     * Built with true as its second argument, while RewardLedgerFragment builds its LedgerAdapter
     * with false.
     */
    private val adapter: LedgerAdapter = LedgerAdapter(
            context,
            true
    )

    /**
     * Can run many times. Each call rebinds the click listener, sets a new layout manager and
     * chooses again between the cache and a fetch.
     */
    override fun refresh() {
        val colors = TelvoLio.colors
        setBackgroundColor(colors.background)

        findViewById<View>(R.id.telvolio_reward_ledger_dropdown_history_top_line)
                .setBackgroundColor(colors.divider)
        findViewById<View>(R.id.telvolio_reward_ledger_dropdown_history_bottom_line)
                .setBackgroundColor(colors.divider)

        updateTexts()
        // The handler is wrapped in OneTimeClickListener, and the activity is started from this
        // view's context.
        findViewById<View>(R.id.telvolio_reward_ledger_dropdown_button)
                .setOnClickListener(OneTimeClickListener { view ->
                    context.logEvent("LEDGER_DROP_DOWN_BUTTON_CLICK")
                    val intent = Intent(context, RewardLedgerActivity::class.java)
                    context.startActivity(intent)

                    (context as? Activity)?.overridePendingTransition(
                            R.anim.telvolio_slide_from_bottom,
                            R.anim.telvolio_nothing
                    )
                })

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // apply sets the adapter and returns the same recycler, whose layout manager is then
        // assigned.
        findViewById<RecyclerView>(R.id.telvolio_reward_ledger_dropdown_recycler)
                .apply {
                    adapter = this@RewardLedgerDropDown.adapter
                }
                .layoutManager = layoutManager

        // loadTransactions first time
        // serve from cache after
        val ledger = RewardLedgerRepository.ledgerCache
        // Only emptiness is checked, so an empty cache leads to a fetch on every refresh, whatever
        // made it empty.
        if (ledger.isEmpty()) {
            loadTransactions()
        } else {
            showTransactions(ledger)
        }
    }

    override fun onDestroy() {
        /* not needed */
    }

    /**
     * Applies colors first, then text. EmojiCompat.get() throws if EmojiCompat has not been
     * initialized, so the empty text depends on that setup.
     */
    fun updateTexts() {
        val colors = TelvoLio.colors
        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_title)
                .setTextColor(colors.primaryText)
        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_desc)
                .setTextColor(colors.secondaryText2)
        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_ledger_title)
                .setTextColor(colors.primaryText)
        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_empty_text)
                .setTextColor(colors.secondaryText)

        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_desc)
                .apply {
                    text = SpanFormatter.fillPlaceholder(
                            original = context.getString(R.string.telvolio_reward_ledger_dropdown_desc),
                            TelvoLio.currencyName
                    )
                }

        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_empty_text)
                .apply {
                    text = EmojiCompat.get().process(context.getString(R.string.telvolio_reward_ledger_dropdown_empty))
                }
    }

    fun loadTransactions() {
        findViewById<LoaderView>(R.id.telvolio_reward_ledger_dropdown_loader).show()
        // Clearing first leaves the list blank while the loader is showing.
        adapter.clearItems()

        // Running on the main dispatcher keeps the view calls after the suspending fetch on the UI
        // thread. The start value 0L matches the default startTime in RewardLedgerFragment.
        GlobalScope.launch(Dispatchers.Main) {
            val transactions = RewardLedgerRepository.fetchLedger(context, 0L)
            // On a null result nothing inside runs: the loader stays visible, the list stays
            // cleared and no event is logged.
            transactions?.let { ledgerList ->
                val bundle = Bundle()
                // A fetch that returns 12 entries logs NUM_TRANSACTIONS as 12.
                bundle.putInt("NUM_TRANSACTIONS", ledgerList.size)
                context.logEvent("LEDGER_DROP_DOWN_SUCCESS", bundle)

                findViewById<LoaderView>(R.id.telvolio_reward_ledger_dropdown_loader).hide()
                showTransactions(ledgerList)
            }
        }
    }

    /**
     * An empty list shows the empty text in place of the recycler; a non-empty one shows the
     * recycler again.
     */
    fun showTransactions(transactions: List<LedgerEntry>) {
        // Clearing before adding makes the adapter hold exactly this list rather than appending to
        // earlier rows.
        adapter.clearItems()
        adapter.addItems(transactions)

        if (transactions.isEmpty()) {
            // INVISIBLE rather than GONE keeps the hidden view's space, so views constrained to it
            // do not move.
            findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_empty_text).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.telvolio_reward_ledger_dropdown_recycler).visibility = View.INVISIBLE
        } else {
            findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_dropdown_empty_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.telvolio_reward_ledger_dropdown_recycler).visibility = View.VISIBLE
        }
    }
}
