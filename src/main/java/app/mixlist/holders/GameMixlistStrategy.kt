/*
 * Supplies the mixlist with its data. fetchGames sends device info and installed apps through
 * LoyaltyRepository and turns the route result into a JSON payload plus a FetchGamesResult status.
 * parseGames, parseCampaign and buildGameLists each read keys from a payload of that shape.
 * buildGameLists also writes shared state: it stores the countries on the saved local user and
 * passes the list titles to GameListManager before it builds the ordered rows.
 */
package app.mixlist.holders

import android.content.Context
import app.base2.ErrorDialog
import app.network.loyalty.LoyaltyRepository
import app.network.route.RouteResult
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.data.GameList
import com.brinetia.loyaltyplaymixlist.data.StringEmoji
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistItemType
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistListItem
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistStrategy
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject
import user.profile.UserProfileUpdater

class GameMixlistStrategy : MixlistStrategy() {

  /**
   * Every failure branch returns an empty JSONObject, so only the status tells the failure cases
   * apart.
   */
  override suspend fun fetchGames(context: Context, installedApps: String): Pair<JSONObject, FetchGamesResult> {
    return when (val response = LoyaltyRepository.sendDeviceInfo(context, installedApps, false)) {
      is RouteResult.Success -> {
        Pair(response.data, FetchGamesResult.SUCCESS)
      }
      is RouteResult.Failure -> {
        // The domain is checked together with the code, so code 537 from a domain other than Fraud
        // falls through to the generic branch.
        when {
          (response.code == 537 || response.code == 556) && response.domain == "Fraud" -> {
            Pair(JSONObject(), FetchGamesResult.VPN_DETECTED)
          }
          (response.code == 571 && response.domain == "User") ||
            (response.code == 535 && response.domain == "Fraud") -> {
            Pair(JSONObject(), FetchGamesResult.ROOT_DETECTED)
          }
          else -> {
            ErrorDialog(context, response.domain, response.message, response.code)
            Pair(
              JSONObject(),
              if (response.code != 140 || response.domain != "Network") {
                FetchGamesResult.OTHER_ERROR
              } else {
                FetchGamesResult.OFFLINE
              }
            )
          }
        }
      }
    }
  }

  override fun parseGames(context: Context, data: JSONObject): List<Game> {
    val games = mutableListOf<Game>()

    val gameData = JSONParser.getJSONArray(data, "games")
    for (i in 0 until gameData.length()) {
      // Entries that JSONParser cannot read as objects are skipped, so the result can be shorter
      // than the array.
      val jsonGame = JSONParser.getJSONObjectAt(gameData, i) ?: continue
      games.add(Game(jsonGame))
    }

    return games
  }

  /**
   * A top-level campaign is always flagged global; a missing key gives null.
   */
  override fun parseCampaign(context: Context, data: JSONObject): Campaign? {
    val campaignObj = JSONParser.getJSONObject(data, "campaign")
    return if (campaignObj != null) {
      Campaign(campaignObj, isGlobal = true)
    } else {
      null
    }
  }

  override fun buildGameLists(context: Context, games: List<Game>, data: JSONObject): List<MixlistListItem> {
    val gameLists = mutableListOf<MixlistListItem>()

    val countries = JSONParser.getJSONArray(data, "countries")
    // Countries are stored only when a local user exists, and that user is saved at once.
    UserProfileUpdater.let { userStore ->
      userStore.localUser?.let { user ->
        user.countries = countries
        userStore.saveLocalUser(context, user)
      }
    }

    // The same title objects go to GameListManager and into the new lists, and they are built even
    // when the keys are absent.
    val boostedTitle = StringEmoji(JSONParser.getJSONObject(data, "bo_title"))
    val keepPlayingTitle = StringEmoji(JSONParser.getJSONObject(data, "kp_title"))
    GameListManager.run {
      boostedListStringEmoji = boostedTitle
      keepPlayingStringEmoji = keepPlayingTitle
    }

    // insert BOOSTED, KEEP PLAYING, and other game lists
    with(gameLists) {
      val boostedList = GameList.createBoostedList(context, games, boostedTitle)
      if (boostedList.pidsCopy.isNotEmpty()) {
        addIfNotEmpty(boostedList, MixlistItemType.BOOSTED_LIST)
      }

      val keepPlayingList = GameList.createKeepPlayingList(context, games, keepPlayingTitle).apply {
        this.lastEvaluatedKey = JSONParser.getJSONObject(data, "lastKey")
      }
      addIfNotEmpty(keepPlayingList, MixlistItemType.KEEP_PLAYING_LIST)

      // Rows come out in a fixed order: boosted, keep playing, then game_lists in array order,
      // with each list given its array index.
      JSONParser.getJSONArray(data, "game_lists")
        .also { rawLists ->
          for (i in 0 until rawLists.length()) {
            val gameList = JSONParser.getJSONObjectAt(rawLists, i)?.let { json ->
              GameList(json, i)
            } ?: continue

            addIfNotEmpty(
              gameList,
              if (gameList.type == "soon") {
                MixlistItemType.COMING_SOON_LIST
              } else {
                if (gameList.isLarge) MixlistItemType.LARGE_GAME_LIST else MixlistItemType.NORMAL_GAME_LIST
              }
            )
          }
        }
    }

    return gameLists.toList()
  }

  /**
   * Member extension on the result list, so a list whose pidsCopy is empty never becomes a row.
   */
  fun MutableList<MixlistListItem>.addIfNotEmpty(gameList: GameList, type: MixlistItemType) {
    if (gameList.pidsCopy.isNotEmpty()) {
      add(MixlistListItem(type, gameList))
    }
  }
}
