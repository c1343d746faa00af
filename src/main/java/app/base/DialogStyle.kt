/*
 * Supplies the string resources and color ints that style a dialog; BirthdayDialog reads all of
 * them while building its view.
 */
package app.base

import androidx.annotation.ColorInt
import androidx.annotation.StringRes

interface DialogStyle {
    @StringRes fun getNegativeRes(): Int
    @StringRes fun getPositiveRes(): Int
    @ColorInt fun getPositiveColor(): Int
    @ColorInt fun getBarColor(): Int
    @ColorInt fun getTextColor(): Int
    @StringRes fun getTitleRes(): Int
    @ColorInt fun getBackgroundColor(): Int
}
