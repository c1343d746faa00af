/*
 * Base for game cells inside a nested row. Positions are keyed by the row index and the cell's
 * adapter position, and a cell counts as seen only when at least half its area is on screen.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.graphics.Rect
import android.view.View
import com.brinetia.loyaltyplaymixlist.data.Game

abstract class GameColumnViewHolder(view: View) : MixlistHolder<Game>(view) {
    var rowTitle: String? = null
    var nestedPosition: Int? = null

    override fun getImpressionPosition(): Pair<Pair<Int, Int>, String?> {
        // A missing nestedPosition becomes -1, so an unknown row with cell 3 gives (-1, 3) plus
        // the row title.
        return Pair(Pair(nestedPosition ?: -1, adapterPosition), rowTitle)
    }

    override fun getPositionKey(): Pair<Int, Int> {
        return Pair(nestedPosition ?: -1, adapterPosition)
    }

    override fun isImpressionable(): Boolean {
        // For example, a 200x100 view needs a visible rect of at least 10000 pixels, such as
        // 100x100.
        return view.height > 0 && view.width > 0 &&
                Rect().let { rect ->
                    view.getGlobalVisibleRect(rect) &&
                            (rect.height() * rect.width()) >= (view.height * view.width * 0.5f)
                }
    }
}
