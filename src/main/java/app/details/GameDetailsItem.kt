package app.details

import app.model.Enableable

/**
 * One row of the details list. New instances default to the DETAILS type.
 */
internal open class GameDetailsItem : Enableable {
    enum class ItemType(val type: String) {
        DETAILS("details"),
        TITLE("title"),
        LEVEL("level")
    }

    /**
     * The display type indicator for each recycler view item
     */
    open var displayType: ItemType = ItemType.DETAILS

    /**
     * Items are not enabled unless a subclass says otherwise
     */
    override fun isEnabled(): Boolean = false
}
