/*
 * End marker that buildMixlist appends after a non-empty mixlist.
 */
package com.brinetia.loyaltyplaymixlist.mixlist.parsing

class MixlistFooterItem : MixlistItem(
    MixlistItemType.FOOTER
)
