/*
 * Supplies the gender picker's string resources and colors. The label and color lookups use the
 * same gender numbering as the dialog.
 */
package app.base2

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * Colors are read once at construction, so later changes to TelvoLio.colors do not reach an
 * existing instance.
 */
internal class GenderPickerViewModel : ViewModel() {

    @StringRes
    val titleRes: Int = R.string.telvolio_gender_picker_dialog_title
    @StringRes
    val positiveRes: Int = R.string.telvolio_gender_picker_dialog_positive
    @StringRes
    val gender1LabelRes = genderLabelRes(1)
    @StringRes
    val gender2LabelRes = genderLabelRes(0)
    @StringRes
    val gender3LabelRes = genderLabelRes(2)

    /**
     * genderLabelRes(0) returns the gender2 string, genderLabelRes(1) the gender1 string, and any
     * other value the gender3 string.
     */
    @StringRes
    internal fun genderLabelRes(forGender: Int) = when (forGender) {
        0 -> R.string.telvolio_gender_picker_dialog_gender2
        1 -> R.string.telvolio_gender_picker_dialog_gender1
        else -> R.string.telvolio_gender_picker_dialog_gender3
    }

    /**
     * colorForGender(0, 0) returns buttonBackgroundColor. colorForGender(1, 0) returns
     * secondaryTextColor.
     */
    @ColorInt
    fun colorForGender(genderToCheckFor: Int, selectedGender: Int): Int =
        if (genderToCheckFor == selectedGender) buttonBackgroundColor else secondaryTextColor

    @ColorInt
    val backgroundColor = TelvoLio.colors.background
    @ColorInt
    val dividerColor = TelvoLio.colors.divider
    @ColorInt
    val primaryTextColor = TelvoLio.colors.primaryText
    @ColorInt
    val buttonBackgroundColor = TelvoLio.colors.buttonBackground
    @ColorInt
    val secondaryTextColor = TelvoLio.colors.secondaryText

}
