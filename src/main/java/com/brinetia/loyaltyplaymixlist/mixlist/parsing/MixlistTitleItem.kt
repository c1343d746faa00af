/*
 * Header entry that buildMixlist places before the fallback rows of installed games.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

class MixlistTitleItem : MixlistItem(
    MixlistItemType.MIXLIST_TITLE
)
