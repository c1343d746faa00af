/*
 * Extends Game2 with campaign selection and Android Bundle export for one game. A campaign nested
 * under "camp" in the game's JSON becomes this game's own non-global Campaign. getCampaignForUnits
 * uses that campaign while it is active and otherwise falls back to CampaignManager's global
 * campaign. toListBundle looks up a list by id in GameListManager so that the bundle also carries
 * the game's position in that list.
 */
package com.brinetia.loyaltyplaymixlist.data

import android.os.Bundle
import app.game.Game2
import com.brinetia.loyaltyplaymixlist.managers.CampaignManager
import com.brinetia.loyaltyplaymixlist.managers.GameListManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import org.json.JSONObject

open class Game(jsonGame: JSONObject? = null): Game2(jsonGame) {
	var campaign: Campaign? = null
	val pid: String get() = packageNumber
	val isConverted: Boolean get() = converted
	/** Installed through the SDK once, and no longer on the device. */
	val isRemovedInstall: Boolean get() = converted && !isInstall
	val isTracked: Boolean get() = isInstall
	val isVideoPausable: Boolean get() = videoURL.isNotEmpty()
	var clickTime = 0L
	var isClicked = false

	init {
		val jsonCamp = JSONParser.getJSONObject(jsonGame, "camp")
		jsonCamp?.let {
			campaign = Campaign(it, false)
		}
	}

	fun getCampaignForUnits(): Campaign? {
		// A unitMultiplier of exactly zero returns null, even when an active campaign exists.
		if(unitMultiplier == 0.0) return null

		// The game's own campaign is used only while it is active; otherwise the global campaign
		// is returned.
		return if(campaign != null && campaign!!.isActive)
			campaign
		else
			CampaignManager.instance.globalCampaign
	}

	fun clearCampaign(campaign: Campaign?) {
		this.campaign = null
	}

	/**
	 * Bundle describing this game.
	 */
	fun toBundle(): Bundle {
		val data = Bundle()

		data.putString("OFFER_ID", offerId)
		data.putString("TITLE", title)
		data.putString("PID", packageNumber)
		data.putString("NETWORK_ID", networkId)
		// isDiscover is stored in its string form rather than as a typed value.
		data.putString("IS_DW", "$isDiscover")

		return data
	}

	/**
	 * Bundle describing this game, with the position in the list [listId] when that list is known.
	 */
	open fun toListBundle(listId: String = ""): Bundle {
	    if(listId.isEmpty()) return toBundle()

	    val list = GameListManager.instance.getGameListById(listId)
	    // When no list has that id, the plain bundle is returned, so the list and position keys
	    // are absent.
	    return list?.toBundle(this) ?: toBundle()
    }
}
