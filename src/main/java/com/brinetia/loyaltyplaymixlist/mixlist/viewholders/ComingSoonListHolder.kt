/*
 * Horizontal row of upcoming games. Its adapter creates coming-soon game cells for every view type
 * except the loader, which gets the horizontal loader instead.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.loyaltyplaymixlist.mixlist.adapters.ListHolderAdapter
import com.brinetia.loyaltyplaymixlist.utils.Timer

abstract class ComingSoonListHolder(view: View, factory: MixlistHolderFactory) : MixlistListHolder(view, factory), Timer {

    /**
     * Nothing in this class starts or cancels this timer; subclasses or callers manage it.
     */
    var timer: CountDownTimer? = null

    override val adapter: ListHolderAdapter = object : ListHolderAdapter(view.context, factory) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when {
                viewType != VIEW_TYPE_LOADER -> factory.createComingSoonGameHolder(parent)
                else -> createHorizontalLoader(parent)
            }
        }
    }
}
