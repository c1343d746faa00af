package app.image

import android.graphics.drawable.Drawable

/**
 * Tests a drawable; input can be null, so each implementation sets what null yields.
 */
interface DrawablePredicate {
    fun matches(input: Drawable?): Boolean
}
