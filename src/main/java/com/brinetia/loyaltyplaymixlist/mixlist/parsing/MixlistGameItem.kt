/*
 * Mixlist entry wrapping one Game, used for pinned and fallback installed-game rows.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

import com.brinetia.loyaltyplaymixlist.data.Game

class MixlistGameItem(
    type: MixlistItemType,
    var game : Game
): MixlistItem(type)
