/*
 * Converts dp to pixels using the context's display density; a null context gives density 0, so
 * every result is 0.
 */
package app.prefs

import android.content.Context

object DensityHelper {
    @JvmField val instance: DensityHelper = this


    fun getDensity(context: Context?): Float {
        return if (context == null)
            0f
        else
            context.resources.displayMetrics.density
    }

    fun dpToPx(context: Context?, dp: Int): Int {
        return (dp * getDensity(context)).toInt()
    }

}
