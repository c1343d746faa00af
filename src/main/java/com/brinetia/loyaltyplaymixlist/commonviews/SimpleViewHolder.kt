package com.brinetia.loyaltyplaymixlist.commonviews

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * item is null until bind is first called.
 */
abstract class SimpleViewHolder<I>(view: View) : RecyclerView.ViewHolder(view) {

    var item: I? = null
        private set

    open fun bind(item: I) {
        this.item = item
    }

    open fun onRecycled() {
    }

}
