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
    override val titleRes = R.string.telvolio_age_gender_birthday_title

    override val positiveRes = R.string.telvolio_generic_ok

    override val negativeRes = R.string.telvolio_generic_cancel

    override val backgroundColor = TelvoLio.colors.background

    override val barColor = TelvoLio.colors.primaryText

    override val textColor = TelvoLio.colors.primaryText

    override val positiveColor = TelvoLio.colors.buttonBackground

}
