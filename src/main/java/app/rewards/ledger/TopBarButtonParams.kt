/*
 * Holds one top bar button's display settings. Every field has a default, and imageSize may be
 * null.
 */
package app.rewards.ledger

import android.util.Size
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes

data class TopBarButtonParams(
    val imageUrl: String = "",
    @ColorInt val textColor: Int = 0,
    val text: String = "",
    @LayoutRes val layoutId: Int = 0,
    val imageSize: Size? = null
)
