/*
 * Input for ExpandableDescriptionComponent.bind; initExpand is a var because bind clears it after
 * one use.
 */
package app.ui.expandable

data class ExpandableDescriptionComponentState(
    val title: CharSequence = "",
    val initialDesc: CharSequence = "",
    val extraDesc: CharSequence = "",
    val descDrawableUrl: String = "",
    var initExpand: Boolean = false
)
