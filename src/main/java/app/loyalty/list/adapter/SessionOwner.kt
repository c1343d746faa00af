/*
 * Any implementer exposes a paginated adapter of any item type through this one property.
 */
package app.loyalty.list.adapter

import com.brinetia.loyaltyplaymixlist.commonviews.PaginatedAdapter

/**
 * Owns the adapter whose rows RemoveItemRunnable removes.
 */
interface SessionOwner {
    val adapter: PaginatedAdapter<*>
}
