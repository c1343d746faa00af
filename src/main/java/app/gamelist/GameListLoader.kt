/*
 * Fetches one page of games from the repository starting at lastKey. A failed request shows an
 * error dialog and parses an empty object instead. Games that already have a keep-playing entry
 * are dropped, and the rest are added to GameManager and returned with the next page key.
 */
package app.gamelist

import android.content.Context
import app.base2.ErrorDialog
import app.network.loyalty.LoyaltyRepository
import app.network.route.RouteResult
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject

object GameListLoader {
    @JvmField val instance: GameListLoader = this


    /**
     * Requests the game list; games already in the keep-playing list are skipped,
     * the rest are added to the [GameManager].
     * @return Pair of List of Game and lastKey Object
     */
    suspend fun loadGames(context: Context, lastKey: JSONObject?): Pair<List<Game>, JSONObject?> {
        val jsonObject = when (val result = LoyaltyRepository.instance.sendJsonInfo(context, lastKey)) {
            is RouteResult.Failure -> {
                ErrorDialog(context, result.domain, result.message, result.code)
                // The empty object lets the parsing below run without the expected keys.
                JSONObject()
            }
            is RouteResult.Success -> result.data
        }

        val nextKey = JSONParser.getJSONObject(jsonObject, "lastKey")
        val gamesJson = JSONParser.getJSONArray(jsonObject, "games")

        val gameList = mutableListOf<Game>()

        for (i in 0 until gamesJson.length()) {
            val jsonGame = JSONParser.getJSONObjectAt(gamesJson, i)
            // Null entries are skipped.
            jsonGame?.let {
                val newGame = Game(jsonGame)

                // Matched by package number: only games with no keep-playing entry are kept.
                if (
                    GameManager.getInstance()
                        .findKeepPlayingGame(newGame.packageNumber) == null
                )
                    gameList.add(newGame)
            }
        }

        GameManager.getInstance().addGames(
            gameList, false
        )

        // nextKey is meant to be passed back as lastKey for the next page.
        return Pair(gameList, nextKey)
    }
}
