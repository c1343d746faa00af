/*
 * Base view holder that binds an item and, when the item is a Game, reports impressions for it.
 * Binding sets disableImpressions from the game's install and discover flags, and subclasses may
 * override it afterwards. recordImpression sends the impression link, then either logs or tracks
 * under an offerId_networkId key with the position from getPositionKey. Items that are not games
 * have no impression id and record nothing.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.graphics.Rect
import android.util.Log
import android.view.View
import app.util.isNotNullOrEmpty
import com.brinetia.loyaltyplaymixlist.commonviews.SimpleViewHolder
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.impressions.ImpressionManager
import com.brinetia.loyaltyplaymixlist.impressions.Impressionable

open class MixlistHolder<T>(val view: View) : SimpleViewHolder<T>(view), Impressionable {

    open var disableImpressions = false

    override val impressionId: String?
        get() = (item as? Game)?.packageNumber

    override fun recordImpression() {
        (item as? Game)?.let {
            // Both ids must be non-empty; otherwise neither the link nor the tracking is sent.
            if (isNotNullOrEmpty(it.offerId) && isNotNullOrEmpty(it.networkId)) {
                "${it.offerId}_${it.networkId}".let { key ->
                    ImpressionManager.sendImpressionLink(view.context, it.packageNumber)

                    // The link is sent even when impressions are disabled; only trackImpression
                    // depends on the flag.
                    when {
                        disableImpressions -> Log.d("imp", "Disabled impression for $key")
                        else -> ImpressionManager.trackImpression(key, getPositionKey())
                    }
                }
            }
        }
    }

    open override fun bind(item: T) {
        super.bind(item)
        (item as? Game)?.let {
            disableImpressions = it.isInstall || it.isDiscover || it.isSecretDiscover
        }
    }

    open fun getPositionKey(): Pair<Int, Int?> {
        return Pair(adapterPosition, null)
    }

    open override fun getImpressionPosition(): Pair<Pair<Int, Int?>, String?> {
        return Pair(Pair(adapterPosition, null), null)
    }

    override fun isImpressionable(): Boolean {
        // Counts as visible when the on-screen rect is at least half the view's height, for
        // example 60 of 100 pixels; width is not checked.
        return view.height > 0 &&
                Rect().let { rect ->
                    view.getGlobalVisibleRect(rect) &&
                            rect.height() >= (view.height * 0.5f)
                }
    }
}
