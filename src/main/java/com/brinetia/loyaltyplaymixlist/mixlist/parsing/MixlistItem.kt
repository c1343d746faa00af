/*
 * Common base for every mixlist entry, carrying the MixlistItemType set by its subclass.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

abstract class MixlistItem(
    val type: MixlistItemType
)
