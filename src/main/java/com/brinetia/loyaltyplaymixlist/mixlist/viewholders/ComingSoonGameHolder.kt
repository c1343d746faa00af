/*
 * Column cell for an upcoming game: impressions are turned off after the shared binding, which
 * overwrites the flag-based value, and then the bindGame hook runs.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.view.View
import com.brinetia.loyaltyplaymixlist.data.Game

open class ComingSoonGameHolder(view: View) : GameColumnViewHolder(view) {

    override fun bind(item: Game) {
        super.bind(item)
        disableImpressions = true
        bindGame(item)
    }

    open fun bindGame(item: Game) { }
}
