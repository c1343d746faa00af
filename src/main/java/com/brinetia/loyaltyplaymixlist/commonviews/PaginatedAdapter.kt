/*
 * Adapter base holding a growing item list plus one trailing loader item, and capping the list
 * size. Pages are appended through addItems. addLoader and removeLoader insert or drop the loader
 * item and toggle the spinner on the most recently created LoaderHolder. PaginatedRecycler calls
 * trimItems while scrolling.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.model.Enableable

import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.data.LoaderHolder

abstract class PaginatedAdapter<T: Enableable>(private val loadBackground: Int, private val loaderDrawable: Drawable?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
companion object{

        /**
         * The list is cut back to 500 items only while the first visible position is below 300.
         */
        private val CLEAR_THRESHOLD = 300
        private val MAX_MESSAGES_THRESHOLD = 500
    }

    /**
     * Replaced by each createHorizontalLoader or createVerticalLoader call, so the spinner calls
     * reach only the latest holder.
     */
    private var mLoader: LoaderHolder? = null

    var items: MutableList<T> = ArrayList()

    override fun getItemCount(): Int {
        return items.size
    }

    fun createHorizontalLoader(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.loyaltyplaymixlist_item_loader_horizontal, viewGroup, false)
        mLoader = LoaderHolder(v, loadBackground, loaderDrawable)
        return mLoader!!
    }

    fun createVerticalLoader(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.loyaltyplaymixlist_item_loader_vertical, viewGroup, false)
        mLoader = LoaderHolder(v, loadBackground, loaderDrawable)
        return mLoader!!
    }

    open fun addItems(items: List<T>){
        this.items.addAll(items)
        // The start index is computed after addAll. With 10 existing and 5 new items, the size is
        // 15, so the insert is reported at 10 with a count of 5.
        notifyItemRangeInserted(this.items.size - items.size, items.size)
    }

    fun trimItems(currentItem: Int) {
        if (items.size > MAX_MESSAGES_THRESHOLD && currentItem < CLEAR_THRESHOLD) {
            val removedCount = items.size - MAX_MESSAGES_THRESHOLD
            // With 520 items and current position 100, removedCount is 20. Items 0 to 499 are
            // kept, and removal is reported from 500 for 20.
            items = items.subList(0, MAX_MESSAGES_THRESHOLD)
            notifyItemRangeRemoved(MAX_MESSAGES_THRESHOLD, removedCount)
        }
    }

    open fun addLoader(loader: T) {
        // Guards against a second loader; only one may be present.
        if (findLoaderPosition() >= 0) return
        mLoader?.setSpinnerVisible(true)
        items.add(loader)
        notifyItemInserted(items.lastIndex)
    }

    open fun removeLoader() {
        val index = findLoaderPosition()
        if (index >= 0) {
            mLoader?.setSpinnerVisible(false)
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Any item whose isEnabled() is true counts as the loader. The scan starts from the end, where
     * addLoader puts it. It returns -1 if there is none.
     */
    fun findLoaderPosition(): Int {
        for (i in items.indices.reversed())
            if (items[i].isEnabled()) return i
        return -1
    }
}
