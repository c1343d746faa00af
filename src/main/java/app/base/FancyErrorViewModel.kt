/*
 * Supplies every string, color and the icon that FancyErrorDialog shows. The body is a
 * SpannableString shown with link handling, and the copy value is what is placed on the clipboard.
 */
package app.base

import android.text.SpannableString
import android.widget.ImageView

interface FancyErrorViewModel {
    fun getTitle(): String

    fun getToastMessage(): String

    fun getPositiveText(): String

    fun getCopyTitle(): String

    fun getCopyLabel(): String

    fun getCopyValue(): String

    fun getBody(): SpannableString

    fun loadIcon(imageView: ImageView)

    fun getBackgroundColor(): Int

    fun getTitleColor(): Int

    fun getCopyTitleColor(): Int

    fun getCopyCodeColor(): Int

    fun getTitleLineColor(): Int

    fun getPositiveTextColor(): Int

    fun getCopyBackgroundColor(): Int

    fun getBodyColor(): Int
}
