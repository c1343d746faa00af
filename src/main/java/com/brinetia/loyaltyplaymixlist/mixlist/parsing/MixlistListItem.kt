/*
 * Mixlist entry wrapping a whole GameList, for list rows such as KEEP_PLAYING_LIST.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

import com.brinetia.loyaltyplaymixlist.data.GameList

class MixlistListItem(
    type: MixlistItemType,
    val gameList : GameList
): MixlistItem(type)
