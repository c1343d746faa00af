/*
 * Tracks which games carry an active campaign and holds the single global campaign. Games are
 * loaded with updateCampaignGames and pruned by removeInactiveCampaignGames, which also hands
 * games that lost their campaign to GameManager.
 */
package com.brinetia.loyaltyplaymixlist.managers

import com.brinetia.loyaltyplaymixlist.data.Campaign
import com.brinetia.loyaltyplaymixlist.data.Game

object CampaignManager {
    @JvmField val instance: CampaignManager = this

    private val campaignGames = mutableListOf<Game>()
    private val dirtyCampaigns = mutableListOf<String>()
    /**
     * Only a campaign that is both global and active is stored, and assigning anything else stores
     * null. A stored campaign that later turns inactive is dropped the next time it is read.
     */
    var globalCampaign: Campaign? = null
        get() {
            if (field?.isActive == false) field = null
            return field
        }
        set(value) {
            if (value?.isGlobal == true && value.isActive) field = value
            else field = null
        }

    fun clearCampaignGames() = campaignGames.clear()

    fun removeInactiveCampaignGames() {
        // Besides removing an entry, the predicate detaches its campaign, marks the game as
        // more-dirty when it is not installed, and records its pid.
        campaignGames.removeAll {
            if (it.campaign?.isActive != true) {

                it.campaign = null

                if (!it.isInstall) {
                    GameManager.markMoreDirty(it)
                }

                dirtyCampaigns.add(it.packageNumber)
                true
            } else {
                false
            }
        }
    }

    fun updateCampaignGames(games: List<Game>) {
        campaignGames.clear()
        campaignGames.addAll(games.filter { it.campaign?.isActive == true })
    }

    fun addCampaignGames(externalGames: MutableList<Game>, games: List<Game>) {
        externalGames.addAll(games.filter { hasActiveCampaign(it) })
    }

    fun hasActiveCampaign(game: Game): Boolean {
        return game.campaign?.isActive == true
    }
}
