/*
 * Kinds of mixlist entries that the item classes and buildMixlist assign when assembling the list.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

enum class MixlistItemType {
    PINNED_GAME,
    BOOSTED_LIST,
    KEEP_PLAYING_LIST,
    OFFER_LIST,
    FOOTER,
    MIXLIST_TITLE,
    MIXLIST_GAME,
    LARGE_GAME_LIST,
    NORMAL_GAME_LIST,
    COMING_SOON_LIST
}
