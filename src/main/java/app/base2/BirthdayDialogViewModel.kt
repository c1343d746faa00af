package app.base2

import androidx.lifecycle.ViewModel
import app.base.DialogStyle
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * Style for the birthday dialog. The colors are read from TelvoLio.colors once, when the
 * ViewModel is created.
 */
class BirthdayDialogViewModel : ViewModel(), DialogStyle {
    override fun getTitleRes() = R.string.telvolio_age_gender_birthday_title

    override fun getPositiveRes() = R.string.telvolio_generic_ok

    override fun getNegativeRes() = R.string.telvolio_generic_cancel

    override fun getBackgroundColor() = TelvoLio.colors.background

    override fun getBarColor() = TelvoLio.colors.primaryText

    override fun getTextColor() = TelvoLio.colors.primaryText

    override fun getPositiveColor() = TelvoLio.colors.buttonBackground

}
