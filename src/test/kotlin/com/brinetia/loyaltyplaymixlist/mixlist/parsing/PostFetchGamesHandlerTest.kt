/*
 * Checks how PostFetchGamesHandler.processFetchedGames splits a fetched game list into
 * GameManager's keep-playing list, other-games list and pinned game. Each test first writes the
 * preference state the handler reads: failed clicks, games seen before and pin counters. It then
 * calls fetch and reads GameManager's lists. Repeated fetches within one test share those
 * preferences, which is how pin rotation is checked.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.prefs.PrefsStore
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telvolioserver.TestServer

@RunWith(RobolectricTestRunner::class)
class PostFetchGamesHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Taken once, so every seeded timestamp is measured from the same instant; now - 25 * hour
     * stays just over a day old however long the test runs.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private val hour = 3_600_000L

    /**
     * The first test gives kp 1 both to an installed game and to an uninstalled one, and only the
     * installed game lands in keep playing, so kp alone does not decide the list.
     */
    private fun game(pid: String, kp: Int = 0) = Game(JSONObject().put("pid", pid).put("oid", "o-$pid").put("kp", kp)
        .put("pinurl", "https://assets.example/pin/$pid.png"))

    /**
     * Builds the JSON array string the seen-game preferences hold, one record per pid, each with
     * isNew already false.
     */
    private fun seen(vararg pidAndTime: Pair<String, Long>) =
        JSONArray(pidAndTime.map { JSONObject().put("pid", it.first).put("firstSeen", it.second).put("isNew", false) }).toString()

    private fun fetch(vararg games: Game) {
        // The rules uid passed here also begins the pin preference keys the first test writes
        // later, so the two must match.
        PostFetchGamesHandler.processFetchedGames(context, "rules-uid", games.toList(), null)
    }

    @Test
    fun installedGamesKeepPlayingFailedClicksHideForADayNewGamesAndPinsRotate() {
        // Installed, so of the two kp 1 games only this one is expected under keep playing.
        TestServer.installApp(context, "com.example.kept")
        // a click that failed an hour ago, and one that failed a day and an hour ago
        PrefsStore.putString(context, "click_fail_games", JSONArray()
            .put(JSONObject().put("pid", "com.example.failed").put("oid", "o-com.example.failed").put("time", now - hour).put("count", 1))
            .put(JSONObject().put("pid", "com.example.forgiven").put("oid", "o-com.example.forgiven").put("time", now - 25 * hour).put("count", 1))
            .toString())
        // games seen before: one four days ago, one a day ago
        PrefsStore.putString(context, "all_games_key", seen("com.example.old" to now - 96 * hour, "com.example.forgiven" to now - 24 * hour))
        // old appears in both seen lists, while forgiven appears only in all_games_key, a day ago,
        // and fresh appears in neither; fresh is therefore the only game expected to come out new.
        PrefsStore.putString(context, "last_fetch_games", seen("com.example.old" to now - 96 * hour))

        val games = arrayOf(game("com.example.kept", 1), game("com.example.gone", 1), game("com.example.failed"),
            game("com.example.forgiven"), game("com.example.old"), game("com.example.fresh"))
        // Expected result: failed, whose click failed an hour ago, is dropped from both lists,
        // while forgiven, whose failure is 25 hours old, is back among the other games.
        fetch(*games)
        assertEquals(listOf("com.example.kept"), GameManager.keepPlayingGamesList.map { it.pid })
        val more = GameManager.moreGamesList.associate { it.pid to it.isNew }
        assertEquals(setOf("com.example.gone", "com.example.forgiven", "com.example.old", "com.example.fresh"), more.keys)
        // new: only the game never seen before
        assertEquals(listOf("com.example.fresh"), more.filterValues { it }.keys.toList())

        // the first pinnable game is pinned; after a day and enough impressions the pin moves on
        val pinned = GameManager.pinnedGame!!.pid
        // A second fetch with the pin counters untouched keeps the same pinned game.
        fetch(*games)
        assertEquals(pinned, GameManager.pinnedGame!!.pid)
        // Two impressions, plus a last refresh 25 hours ago, together are enough for the next
        // fetch to move the pin to another game.
        PrefsStore.putInt(context, "rules-uid_pinned_impressions", 2)
        PrefsStore.putLong(context, "rules-uid_last_pinned_refresh", now - 25 * hour)
        fetch(*games)
        assertTrue(GameManager.pinnedGame!!.pid != pinned)
    }

    @Test
    fun otherGamesWithAnMlRankComeFirstByItThenTheRestByCoolRank() {
        // Games carrying only an ML rank (mlr) and a cool rank (cr), with nothing installed, so
        // all of them go to the other-games list.
        fun ranked(pid: String, ml: Double, cool: Double) = Game(JSONObject().put("pid", pid).put("oid", "o-$pid").put("mlr", ml).put("cr", cool))
        fetch(ranked("com.example.a", 0.9, 0.1), ranked("com.example.b", 0.0, 0.5), ranked("com.example.c", 0.5, 0.9),
            ranked("com.example.d", 0.0, 0.7))
        // a (0.9) and c (0.5) have a nonzero ML rank and come first in descending order; d and b
        // have 0.0, so they follow by cool rank, 0.7 before 0.5.
        assertEquals(listOf("com.example.a", "com.example.c", "com.example.d", "com.example.b"), GameManager.moreGamesList.map { it.pid })
    }

    @Test
    fun aRunningCampaignTakesItsGameOutOfTheOtherGamesAndAnEndedOneIsCleared() {
        // Both games get a campaign with the same id; only the start and end times differ.
        fun campaign(start: Long, end: Long) = JSONObject().put("camp_id", "double").put("start", start).put("end", end).put("mod", 2.0)
        fetch(Game(JSONObject().put("pid", "com.example.boosted").put("oid", "o-b").put("camp", campaign(now - hour, now + hour))),
            Game(JSONObject().put("pid", "com.example.ended").put("oid", "o-e").put("camp", campaign(now - 2 * hour, now - hour))))
        // boosted's campaign is still running (it started an hour ago and ends in an hour), so the
        // game leaves the other games; ended's campaign finished an hour ago, so the game stays.
        assertEquals(listOf("com.example.ended"), GameManager.moreGamesList.map { it.pid })
        // The ended campaign is not only ignored but removed from the game.
        assertEquals(null, GameManager.moreGamesList.single().campaign)
    }
}
