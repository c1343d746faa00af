/*
 * Keep-playing game cell. Binding runs the shared binding, then turns impressions off, then
 * delegates drawing to renderGame; bindGame repeats the same three steps.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.os.CountDownTimer
import android.view.View
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.utils.Timer

abstract class KeepPlayingGameHolder(view: View) : GameColumnViewHolder(view), Timer {

    private var unlockTimer: CountDownTimer? = null

    override fun bind(item: Game) {
        super.bind(item)
        disableImpressions = true
        renderGame(item)
    }

    abstract fun renderGame(game: Game)

    open fun bindGame(item: Game) {
        super.bind(item)
        disableImpressions = true
        renderGame(item)
    }
}
