package com.brinetia.loyaltyplaymixlist.impressions

/**
 * Represents an impressionable item.
 */
interface Impressionable {
    /**
     * Get the impression id of this item.
     *
     * @return the impression id of this item or null if it does not have one.
     */
    val impressionId: String?

    /**
     * If this item is an impressionable.
     *
     * @return true if it is an impressionable, false otherwise.
     */
    fun isImpressionable(): Boolean

    /**
     * Called when an impression is recorded for this impressionable.
     */
    fun recordImpression()

    /**
     * The position of this impressionable item and its impression id.
     */
    fun getImpressionPosition(): Pair<Pair<Int, Int?>, String?>
}
