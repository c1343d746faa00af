package app.rewards.ledger

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class RewardLedgerRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pagesDropInvalidEntriesAndOnlyTheFirstReplacesTheCache() {
        TestServer.connect(context)
        val player = TestServer.knownPlayer(context, "ledger-uid", "ledger-user")
        (1..12L).forEach { player.ledger += JSONObject().put("type", "dp").put("amount", it).put("ts", it) }
        // no amount, a level-up without levels, a type the SDK doesn't know
        player.ledger += JSONObject().put("type", "dp").put("amount", 0).put("ts", 13L)
        player.ledger += JSONObject().put("type", "gl_up").put("amount", 10).put("ts", 14L).put("glvs", JSONArray())
        player.ledger += JSONObject().put("type", "bonus").put("amount", 3).put("ts", 15L)

        val first = runBlocking { RewardLedgerRepository.fetchLedger(context, 0L) }!!
        assertEquals((12L downTo 6L).toList(), first.map { it.timestamp })
        val next = runBlocking { RewardLedgerRepository.fetchLedger(context, first.last().timestamp) }!!
        assertEquals((5L downTo 1L).toList(), next.map { it.timestamp })
        assertEquals(first.map { it.timestamp }, RewardLedgerRepository.ledgerCache.map { it.timestamp })
    }
}
