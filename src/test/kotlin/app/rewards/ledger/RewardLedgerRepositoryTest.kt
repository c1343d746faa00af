/*
 * Checks the reward ledger. RewardLedgerRepository fetches pages from the test server using a
 * timestamp cursor, drops entries it cannot show, and keeps only the first page in ledgerCache.
 * LedgerAdapter groups entries under date headers and appends a loader row. The
 * RewardLedgerDropDown shows either its empty text or its list, depending on what a refresh
 * brings.
 */
package app.rewards.ledger

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.topbar.RewardLedgerDropDown
import com.brinetia.telvolio.mixlist.topbar.RewardLedgerFragment
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class RewardLedgerRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pagesDropInvalidEntriesAndOnlyTheFirstReplacesTheCache() {
        TestServer.connect(context)
        // The returned player's ledger is what the server serves; entries appended to it later are
        // visible to the next fetch.
        val player = TestServer.knownPlayer(context, "ledger-uid", "ledger-user")
        (1..12L).forEach { player.ledger += JSONObject().put("type", "dp").put("amount", it).put("ts", it) }
        // no amount, a level-up without levels, a type the SDK doesn't know
        player.ledger += JSONObject().put("type", "dp").put("amount", 0).put("ts", 13L)
        player.ledger += JSONObject().put("type", "gl_up").put("amount", 10).put("ts", 14L).put("glvs", JSONArray())
        player.ledger += JSONObject().put("type", "bonus").put("amount", 3).put("ts", 15L)

        // A cursor of 0 asks for the newest page. It comes back newest first as 12 down to 6, with
        // the invalid entries 13 to 15 absent.
        val first = runBlocking { RewardLedgerRepository.fetchLedger(context, 0L) }!!
        assertEquals((12L downTo 6L).toList(), first.map { it.timestamp })
        // The last timestamp of a page serves as the cursor for the next one, which returns the
        // older entries 5 down to 1.
        val next = runBlocking { RewardLedgerRepository.fetchLedger(context, first.last().timestamp) }!!
        assertEquals((5L downTo 1L).toList(), next.map { it.timestamp })
        // The cache still holds the first page only, because fetching a later page does not
        // replace it.
        assertEquals(first.map { it.timestamp }, RewardLedgerRepository.ledgerCache.map { it.timestamp })

        // the whole ledger's first batch, in any order, is headed by its newest entry's date, and its loader row spins
        val day = 86_400_000L
        val ledger = LedgerAdapter(context, false)
        // Entries are added oldest first, yet the adapter still puts the newest entry's date at
        // the top.
        ledger.addItems(listOf(2L, 3 * day).map { LedgerEntry.DpLedgerEntry(JSONObject().put("type", "dp").put("amount", 1).put("ts", it)) })
        assertEquals(LedgerEntry.TimestampLedgerEntry(3 * day).dateText, ledger.items[0].dateText)
        var inserted = -1
        ledger.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted = positionStart }
        })
        ledger.addLoader(RewardLedgerFragment.LoadingTransaction(0))
        // items[0] is the date header checked above, so 1 marks headers. Each of the two days gets
        // a header and its entry, and the loader row comes last.
        assertEquals(listOf(1, 0, 1, 0, 3), ledger.items.indices.map { ledger.getItemViewType(it) })
        // The loader is reported as inserted at position 4, after the four existing rows.
        assertEquals(4, inserted)
    }

    @Test
    fun theDropDownShowsTheEntriesThatALaterRefreshBrings() {
        TestServer.connect(context)
        val player = TestServer.knownPlayer(context, "dropdown-uid", "dropdown-user")
        // ledgerCache outlives a single test, so it is cleared to make the first refresh start
        // from an empty ledger.
        RewardLedgerRepository.ledgerCache.clear()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Inflated with the content view as parent for its layout params but not attached, then
        // set as the content view.
        val dropDown = LayoutInflater.from(host).inflate(R.layout.telvolio_dropdown_rewardledger,
            host.findViewById<ViewGroup>(android.R.id.content), false) as RewardLedgerDropDown
        host.setContentView(dropDown)
        val recycler = dropDown.findViewById<RecyclerView>(R.id.telvolio_reward_ledger_dropdown_recycler)
        val empty = dropDown.findViewById<View>(R.id.telvolio_reward_ledger_dropdown_empty_text)
        // an empty ledger first, then a refresh after a reward
        dropDown.refresh()
        TestServer.awaitMain { empty.visibility.takeIf { it == View.VISIBLE } }
        player.ledger += JSONObject().put("type", "dp").put("amount", 5).put("ts", 7L)
        // This refresh has to fetch again rather than reuse the earlier empty answer, or the new
        // entry would not appear.
        dropDown.refresh()
        TestServer.awaitMain { recycler.visibility.takeIf { it == View.VISIBLE } }
        assertEquals(View.INVISIBLE, empty.visibility)
        // its compact row: a 36 dp icon and a 13 dp amount
        shadowOf(Looper.getMainLooper()).idle()
        val row = recycler.findViewHolderForAdapterPosition(0) as RewardLedgerViewHolder
        val density = host.resources.displayMetrics.density
        // Sizes in dp are multiplied by the screen density. The width is truncated to an int,
        // while textSize stays a float.
        assertEquals((36 * density).toInt(), row.primaryIcon.layoutParams.width)
        assertEquals(13 * density, row.amountText.textSize)
    }
}
