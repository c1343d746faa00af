/*
 * Creates the holder kinds used by the mixlist screen: titles, footers, list rows and the game
 * cells inside them, plus an optional divider drawable.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistFooterItem
import com.brinetia.loyaltyplaymixlist.mixlist.parsing.MixlistTitleItem

interface MixlistHolderFactory {

    fun createTitleHolder(parent: ViewGroup): MixlistHolder<MixlistTitleItem>
    fun createFooterHolder(parent: ViewGroup): MixlistHolder<MixlistFooterItem>

    fun createListHolder(parent: ViewGroup): MixlistListHolder
    fun createGameColumnHolder(parent: ViewGroup, listId: String): GameColumnViewHolder
    fun createListedGameColumnHolder(parent: ViewGroup, listId: String): GameColumnViewHolder
    /**
     * onLastBoostExpire is the row callback that BoostedListHolder calls when no boosted game
     * remains.
     */
    fun createBoostedListHolder(parent: ViewGroup, onLastBoostExpire: () -> Unit): BoostedListHolder
    /**
     * onBoostExpire receives the package number of the game whose boost ended.
     */
    fun createBoostedGameHolder(parent: ViewGroup, onBoostExpire: (String) -> Unit): BoostedGameHolder
    fun createComingSoonListHolder(parent: ViewGroup): ComingSoonListHolder
    fun createComingSoonGameHolder(parent: ViewGroup): ComingSoonGameHolder
    /**
     * May return null.
     */
    fun getDivider(context: Context): Drawable?

    fun createMixlistGameHolder(parent: ViewGroup): MixlistGameHolder
    fun createPinnedGameHolder(parent: ViewGroup): PinnedGameHolder
    fun createKeepPlayingListHolder(parent: ViewGroup): KeepPlayingListHolder
    fun createKeepPlayingGameHolder(parent: ViewGroup): KeepPlayingGameHolder
}
