/*
 * Contract for something that sets up a SmoothPaginatedRecycler it is given.
 */
package com.brinetia.loyaltyplaymixlist.commonviews

interface Listception {

    fun setupRecycler(rv: SmoothPaginatedRecycler)
}
