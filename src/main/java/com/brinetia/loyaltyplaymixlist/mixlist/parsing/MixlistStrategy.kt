/*
 * Loads a user's mixlist and flattens it into display items. loadMixlist resets GameManager and
 * GameListManager and compares scanned apps with the stored installed-apps list. It then persists
 * the merged list, drops spent click failures, and passes the new entries to the subclass's
 * fetchGames. On success the subclass parses games, campaign and lists, and GameListManager
 * receives the lists before buildMixlist reads them to choose between the full layout and a
 * fallback layout.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

import android.content.Context

import app.installs.ClickFailsTypeToken
import app.installs.InstalledAppsScanner
import app.installs.InstalledAppsTypeToken
import app.prefs.PrefsStore

import com.google.gson.Gson
import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import com.brinetia.timetracking.models.InstalledApp

import java.util.LinkedList

import org.json.JSONException
import org.json.JSONObject

abstract class MixlistStrategy {

    abstract fun parseGames(context: Context, data: JSONObject): List<Game>
    abstract fun parseCampaign(context: Context, data: JSONObject): Campaign?
    abstract suspend fun fetchGames(context: Context,
                                    installedApps: String): Pair<JSONObject, FetchGamesResult>
    abstract fun buildGameLists(
        context: Context,
        games: List<Game>,
        data: JSONObject
    ): List<MixlistListItem>

    /**
     * Example: with only a soon list and at least one active list, the fallback runs. It adds no
     * keep-playing row, then a title plus games that are neither isInstall nor isDiscover (if any
     * exist), then the soon list and a footer.
     */
    fun buildMixlist(
        mixlistGameLists: List<MixlistListItem>
    ): List<MixlistItem> {
        val mixlistItems: MutableList<MixlistItem> = mutableListOf()
        GameManager.pinnedGame?.let {
            mixlistItems.add(MixlistGameItem(MixlistItemType.PINNED_GAME, it))
        }
        // This reads GameListManager state, so setGameLists has to run first, as loadMixlist does.
        if (GameListManager.getActiveGameLists().isNotEmpty() && !isComingSoonOnly(mixlistGameLists)) {
            mixlistItems.addAll(mixlistGameLists)
        } else {
            // Only add keep playing and installed games
            mixlistGameLists.firstOrNull { it.type == MixlistItemType.KEEP_PLAYING_LIST }?.let {
                mixlistItems.add(it)
            }
            GameListManager.games
                .filter { !it.isInstall && !it.isDiscover }
                .also {
                    if (it.isNotEmpty()) {
                        mixlistItems.add(MixlistTitleItem())
                        mixlistItems.addAll(
                            it.map { installedGame -> MixlistGameItem(MixlistItemType.MIXLIST_GAME,
                                installedGame) }
                        )
                    }
                }

            if (isComingSoonOnly(mixlistGameLists)){
                //If coming soon list is the only list, add it
                mixlistItems.add(mixlistGameLists[0])
            }
        }
        // An empty result stays empty, with no lone footer.
        if (mixlistItems.isNotEmpty()) {
            // Add FooterItem after the mixlist
            mixlistItems.add(MixlistFooterItem())
        }
        return mixlistItems
    }

    /**
     * An empty input gives false.
     */
    fun isComingSoonOnly(mixlistGameLists: List<MixlistListItem>): Boolean {
        //Coming soon is only list present
        return mixlistGameLists.size == 1 && mixlistGameLists[0].gameList.type == "soon"
    }

    enum class FetchGamesResult(val result: Int) {
        SUCCESS(0),
        VPN_DETECTED(1),
        ROOT_DETECTED(2),
        OTHER_ERROR(3),
        OFFLINE(4)
    }

    /**
     * On any non-SUCCESS fetch result, the managers have already been reset and an empty list is
     * returned with that result.
     */
    suspend fun loadMixlist(context: Context, uid: String): Pair<List<MixlistItem>, FetchGamesResult> {

        GameManager.resetForUser(context, uid)
        GameListManager.reset()

        var uninstalledAppsJson: String? = null
        var installedAppsJson: String? = null
        // When the scan returns null, nothing is persisted below and fetchGames receives an empty
        // string.
        InstalledAppsScanner.filterNonSystemApps(context)?.let { scannedApps ->
            val installedApps = PrefsStore.getList(context, "installedApps",
                InstalledAppsTypeToken()
            )

            // if an installed app is not in the stored installed apps
            // add it to our new list
            val uninstalledApps = LinkedList<InstalledApp>()
            // Scanned apps with no stored entry of the same name are gathered in uninstalledApps.
            for (app in scannedApps) {
                val installedApp = InstalledAppsScanner.findInstalledApp(app.name, installedApps)
                if (installedApp == null) {
                    uninstalledApps.add(app)
                }
            }

            InstalledAppsScanner.mergeUsageStats(uninstalledApps, installedApps, context)

            val clickFails = PrefsStore.getList(
                context,
                "click_fail_games",
                ClickFailsTypeToken()
            )
            // Click failures with a count of zero or less are added as apps built from their pid
            // and oid.
            for (cf in clickFails) {
                if (cf.getCount() <= 0) {
                    val app = InstalledApp(cf.getPid(), cf.getOid())
                    uninstalledApps.add(app)
                }
            }
            // installedApps now holds the stored apps, the newly scanned apps and the spent
            // click-fail apps; only the latter two go into uninstalledAppsJson.
            installedApps.addAll(uninstalledApps)

            val gson = Gson()
            val jsonUninstalled = JSONObject()

            // Add only uninstalled apps to uninstalledAppsJson
            for (app in uninstalledApps) {
                try {
                    // Entries are keyed by name, so a later app with the same name replaces an
                    // earlier one; an app whose put throws JSONException is left out.
                    jsonUninstalled.put(app.name, app.toJson())
                } catch (ignored: JSONException) {
                }
            }

            uninstalledAppsJson = jsonUninstalled.toString()
            installedAppsJson = gson.toJson(installedApps)
        }

        // Only store installed apps if it contains any apps
        val storedInstalls = installedAppsJson ?: ""
        // Gson writes a list as at least "[]", so this check holds whenever the scan ran.
        if (storedInstalls.isNotEmpty()) {
            // Remove click fails that have no count left
            val clickFails = PrefsStore.getList(
                context,
                "click_fail_games",
                ClickFailsTypeToken()
            )
            // Spent click failures were already folded into installedApps above, so they are
            // dropped here; if the scan returned null they stay for the next load.
            val finishedClickFails = clickFails.filter { it.getCount() <= 0 }
            clickFails.removeAll(finishedClickFails)
            PrefsStore.putList(context, "click_fail_games", clickFails)
            PrefsStore.putString(context, "installedApps", storedInstalls)
        }

        val (fetchedGames, result) = fetchGames(context, uninstalledAppsJson ?: "")
        if (result != FetchGamesResult.SUCCESS) {
            return Pair(emptyList(), result)
        }

        val games =  parseGames(context, fetchedGames)
        val campaign = parseCampaign(context, fetchedGames)

        PostFetchGamesHandler.processFetchedGames(
            context,
            uid,
            games,
            campaign
        )

        val mixlistGameLists = buildGameLists(context, games, fetchedGames)
        // The first pid of the keep-playing list is saved as last_played_game; with no such list
        // or no pids, the stored value is left as it was.
        mixlistGameLists.firstOrNull{it.type == MixlistItemType.KEEP_PLAYING_LIST}
            ?.gameList
            ?.pidsCopy
            ?.firstOrNull()
            ?.let {
                PrefsStore.putString(context, "last_played_game", it)
            }
        GameListManager.setGameLists(mixlistGameLists.map { it.gameList })

        return Pair(buildMixlist(mixlistGameLists), FetchGamesResult.SUCCESS)
    }

}
