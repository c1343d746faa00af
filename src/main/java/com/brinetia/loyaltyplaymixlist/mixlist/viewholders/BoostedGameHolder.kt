/*
 * Column cell for a boosted game that, when its boost ends, prunes inactive campaign games and
 * then hands that game's package number to the callback supplied at creation.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.os.CountDownTimer
import android.view.View
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.CampaignManager
import com.brinetia.loyaltyplaymixlist.utils.Timer

open class BoostedGameHolder(view: View, private val callback: (String) -> Unit) : GameColumnViewHolder(view), Timer {

    private var unlockTimer: CountDownTimer? = null

    override fun bind(item: Game) {
        super.bind(item)
        bindGame(item)
    }

    open fun bindGame(item: Game) { }

    /**
     * Campaign cleanup runs before the callback, because the callback may remove this holder's
     * game from its list.
     */
    fun expireBoost(pid: String) {
        CampaignManager.instance.removeInactiveCampaignGames()
        callback(pid)
    }

    override fun cancelUnlockTimer() {
        unlockTimer?.cancel()
        unlockTimer = null
    }
}
