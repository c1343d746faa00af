package app.image

import android.graphics.drawable.Drawable

/**
 * Shows a drawable and tells whether it was shown; null clears what was shown.
 */
interface DrawablePredicate {
    fun showDrawable(drawable: Drawable?): Boolean
}
