package com.brinetia.loyaltyplaymixlist.commonviews

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * getItem returns null until setItem is first called.
 */
abstract class SimpleViewHolder<I>(view: View) : RecyclerView.ViewHolder(view) {

    private var mItem: I? = null
    open fun setItem(item: I) {
        mItem = item
    }

    fun getItem(): I? {
        return mItem
    }

    open fun onRecycled() {
    }

}
