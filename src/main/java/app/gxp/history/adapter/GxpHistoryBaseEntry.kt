package app.gxp.history.adapter

import app.model.Enableable

/**
 * type is not stored. In this package 1 is header, 2 is entry and 3 is placeholder.
 */
open class GxpHistoryBaseEntry(type: Int) : Enableable {

    // Entries are not enabled by default.
    override fun isEnabled() = false
}
