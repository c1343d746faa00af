/*
 * Models one titled row of games. It holds an ordered list of package ids (pids), a set of ids
 * marked dirty, and games parsed from JSON. Lists come either from server JSON, read in init, or
 * from the two factory methods, which start from a list with null data at position -1 and then set
 * title, emoji, type and pids from the given games. The pid order is the display order: promotePid
 * moves an id to the front, addPid appends one, and toBundle reports a game's index in that order.
 * The copy getters return new lists, so callers cannot change the inner ones through them.
 */
package com.brinetia.loyaltyplaymixlist.data

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.managers.CampaignManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import java.util.UUID
import org.json.JSONObject

open class GameList(data: JSONObject?, val listPosition: Int) {
	/**
	 * The id is random for each instance, so two lists parsed from the same JSON never share an
	 * id.
	 */
	val id = UUID.randomUUID().toString()
	var title: String
	var emoji: String
	var type: String
	private val unlock: Long
	var isLarge: Boolean
		private set

	private val pids = mutableListOf<String>()
	private val dirty = mutableListOf<String>()
	private val games = mutableListOf<Game>()

	private var scrollState: Parcelable? = null

	var lastEvaluatedKey: JSONObject? = null

	companion object {
		fun createBoostedList(context: Context?, games: List<Game>, title: StringEmoji?): GameList {
			val list =  GameList(null, -1)
			// The title is taken from the given text when it is non-empty, otherwise from the
			// string resource, and is empty when context is also null.
			list.title = title?.text?.takeIf { it.isNotEmpty() } ?: context?.getString(R.string.loyaltyplaymixlist_boosted_games) ?: ""
			list.emoji = title?.emoji ?: ""
			list.type = "boost"
			for(game in games) {
				// Only games with an active campaign become pids, kept in the given order. The
				// games list itself stays empty.
				if(CampaignManager.instance.hasActiveCampaign(game))
					list.pids.add(game.packageNumber)
			}
			return list
		}

		/**
		 * Installed games, sorted by [Game.lpl] descending.
		 */
		fun createKeepPlayingList(context: Context?, games: List<Game>, title: StringEmoji?): GameList {
			val list =  GameList(null, -1)
			list.title = title?.text?.takeIf { it.isNotEmpty() } ?: context?.getString(R.string.loyaltyplaymixlist_keep_playing) ?: ""
			list.emoji = title?.emoji ?: ""
			list.type = "kp"
			// Sorting first makes the pids run from highest lpl down; games that are not installed
			// are skipped after sorting.
			for(game in games.sortedByDescending { it.lpl }) {
				if(game.isInstall)
					list.pids.add(game.packageNumber)
			}
			return list
		}
	}

	init {
		title = JSONParser.getString(data, "title")
		emoji = JSONParser.getLink(data, "emoji")
		type = JSONParser.getString(data, "type")
		isLarge = JSONParser.getBoolean(data, "large")
		unlock = JSONParser.getLong(data, "unlock", 0L)

		val pidsJson = JSONParser.getJSONArray(data, "pids")
		val pidsLen = pidsJson.length()
		// Pids keep their JSON order, and duplicates are kept as well.
		for (i in 0 until pidsLen) {
			pids.add(JSONParser.getStringAt(pidsJson, i))
		}

		val gamesJson = JSONParser.getJSONArray(data, "games")
		val gamesLen = gamesJson.length()
		for (i in 0 until gamesLen) {
			val jsonGame = JSONParser.getJSONObjectAt( gamesJson,i)
			games.add(Game(jsonGame))
		}
	}


	fun promotePid(pid: String) {
		if(pids.contains(pid)) {
			// Removing the existing entry first keeps the id once. For example, [a, b, c] with c
			// promoted becomes [c, a, b]. A new id is simply inserted at the front, so the list
			// grows by one.
			pids.removeAt(pids.indexOf(pid))
		}
		pids.add(0, pid)
	}

	/**
	 * True when [pid] was not already in the list and was appended.
	 */
	fun addPid(pid: String): Boolean {
		if (pids.contains(pid)) return false
		pids.add(pid)
		return true
	}

	val pidsCopy: List<String> get() {
		return pids.toList()
	}

	/**
	 * Milliseconds until [unlock]. Returns -1 when the list is already unlocked.
	 */
	val timeUntilUnlock: Long get() {
		val now = System.currentTimeMillis()
		val diff = unlock - now
		// Returns -1 both at the exact unlock time and when unlock is missing, because it then
		// defaults to 0.
		return if (diff <= 0L) -1L else diff
	}


	val gamesCopy: List<Game> get() {
		return games.toList()
	}

	fun removePids(pids: MutableList<String>) {
		// Removes every occurrence of each given id, so duplicates read from JSON are removed too.
		this.pids.removeAll(pids)
	}

	fun markDirty(pid: String) {
		// Keeps dirty free of duplicates, in the order the ids were first marked.
		if(!dirty.contains(pid))
			dirty.add(pid)
	}

	val isKnownType: Boolean get() {
		// The factory types boost and kp are not in this set, so lists built by those factories
		// are never known types.
		return listOf("sim", "bec", "cat", "trend", "pop", "tag", "new", "mist", "arr", "soon").contains(type)
	}

	fun clearDirty() {
		dirty.clear()
	}

	fun getDirtyCopy(): List<String> {
		return dirty.toList()

	}

	fun getPidIndex(game: Game) : Int {
		return pids.indexOf(game.packageNumber)
	}

	fun toBundle(game: Game): Bundle {
		val b = game.toBundle()
		b.putInt("LIST_POSITION", listPosition)
		// This is -1 when the game's id is not in the list; when the id appears more than once,
		// the first index is used.
		b.putInt("GAME_POSITION", pids.indexOf(game.packageNumber))
		b.putString("LIST_TYPE", type)
		b.putString("LIST_TITLE", title)
		return b
	}
}
