/*
 * A radio-button dialog for choosing one of three genders, with labels and colors supplied by
 * GenderPickerViewModel. Gender 1 maps to the first button, 0 to the second, and any other value
 * to the third. Each change of the checked button goes through onRadioChecked to updateGender.
 * That method stores the gender, recolors the buttons and binds the positive button, which hands
 * the stored gender to onSelect and then closes the dialog.
 */
package app.base2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.PorterDuff
import android.os.Build.VERSION.SDK_INT
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.base.BaseDialog
import com.brinetia.telvolio.R
import kotlin.properties.Delegates

internal class GenderPickerDialog(
    context: Context,
    private val viewModel: GenderPickerViewModel,
    selectedGender: Int?,
    val onSelect: (Int) -> Unit
) :
    BaseDialog(context, "GENDER_PICKER") {

    private val root = View.inflate(context, R.layout.telvolio_dialog_gender, null)
    private val titleView = root.findViewById<TextView>(R.id.telvolio_gender_dialog_title)
    private val titleDivider =
        root.findViewById<View>(R.id.telvolio_gender_dialog_title_divider)
    private val radioGroup = root.findViewById<RadioGroup>(
        R.id.telvolio_gender_dialog_radio_group)
    private val radioGender1: RadioButton =
        root.findViewById(R.id.telvolio_gender_dialog_radio_gender1)
    private val radioGender2: RadioButton =
        root.findViewById(R.id.telvolio_gender_dialog_radio_gender2)
    private val radioGender3: RadioButton =
        root.findViewById(R.id.telvolio_gender_dialog_radio_gender3)
    private val positiveButton = root.findViewById<TextView>(R.id.telvolio_gender_dialog_positive)

    /**
     * Reading gender before updateGender has set it throws IllegalStateException. It is first set
     * by an initial selection or the first radio check.
     */
    var gender by Delegates.notNull<Int>()

    init {
        // Listeners are installed before the initial check, so radioGroup.check below also reaches
        // updateGender through onRadioChecked.
        setLabels(); applyColors(); setupListeners(); builder.setView(root)
        // With a null selectedGender, no button is checked, and the positive button gets no click
        // listener until the user picks one.
        selectedGender?.let { chosenValue ->
            radioGroup.check(chosenValue.genderToRadioId())
            updateGender(chosenValue)
        }
    }

    /**
     * For example, 0 maps to the gender2 button and 1 to gender1. Any other value, such as 2 or 7,
     * maps to gender3.
     */
    private fun Int.genderToRadioId(): Int = when (this) {
        0 -> R.id.telvolio_gender_dialog_radio_gender2
        1 -> R.id.telvolio_gender_dialog_radio_gender1
        else -> R.id.telvolio_gender_dialog_radio_gender3
    }

    private fun updateGender(gender: Int) {
        // The positive button's listener is bound here rather than in init, so it is bound again
        // on every selection.
        positiveButton.setTextColor(viewModel.buttonBackgroundColor); positiveButton.bindPositiveButton(GenderClickListener(this)); this.gender = gender
        // Only the button matching the selected gender gets the highlight color. For gender 0,
        // radioGender2 is highlighted, and radioGender1 and radioGender3 use the secondary text
        // color.
        radioGender1.setTextColor(viewModel.colorForGender(1, gender)); radioGender2.setTextColor(viewModel.colorForGender(0, gender))
        radioGender3.setTextColor(viewModel.colorForGender(2, gender))
        // Tinting uses buttonTintList, so it is applied only on API 21 and above. Older devices
        // get the text color change only.
        if (SDK_INT >= 21) {
            radioGender1.tintRadioButton(viewModel.colorForGender(1, gender))
            radioGender2.tintRadioButton(viewModel.colorForGender(0, gender))
            radioGender3.tintRadioButton(viewModel.colorForGender(2, gender))
        }
    }

    /**
     * Ids not listed here, such as -1 from a cleared group, leave the state unchanged.
     */
    private fun onRadioChecked(checkedId: Int) {
        when (checkedId) {
            R.id.telvolio_gender_dialog_radio_gender1 -> updateGender(1)
            R.id.telvolio_gender_dialog_radio_gender2 -> updateGender(0)
            R.id.telvolio_gender_dialog_radio_gender3 -> updateGender(2)
        }
    }

    private fun setupListeners() = radioGroup.setOnCheckedChangeListener { radioGroup, checkedId -> onRadioChecked(checkedId) }

    /**
     * Starting colors, with no gender highlighted. These are later replaced by updateGender for
     * the selected state.
     */
    private fun applyColors() {
        root.setBackgroundColor(viewModel.backgroundColor)
        titleView.setTextColor(viewModel.primaryTextColor)
        titleDivider.setBackgroundColor(viewModel.dividerColor)
        radioGender1.setTextColor(viewModel.secondaryTextColor)
        radioGender2.setTextColor(viewModel.secondaryTextColor)
        radioGender3.setTextColor(viewModel.secondaryTextColor)
        positiveButton.setTextColor(viewModel.secondaryTextColor)
        if (SDK_INT >= 21) {
            radioGender1.tintRadioButton(viewModel.secondaryTextColor)
            radioGender2.tintRadioButton(viewModel.secondaryTextColor)
            radioGender3.tintRadioButton(viewModel.secondaryTextColor)
        }
    }

    private fun setLabels() {
        titleView.text = context.getString(viewModel.titleRes); radioGender1.text = context.getString(viewModel.gender1LabelRes)
        radioGender2.text = context.getString(viewModel.gender2LabelRes); radioGender3.text = context.getString(viewModel.gender3LabelRes)
        positiveButton.text = context.getString(viewModel.positiveRes)
    }

    private fun RadioButton.tintRadioButton(activeColor: Int) {
        // The unchecked state always uses the secondary text color, and the checked state uses
        // activeColor.
        val states =
            ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
                intArrayOf(viewModel.secondaryTextColor, activeColor))
        // BlendMode is used from API 29 onward, and PorterDuff mode before that. Both use SRC_IN,
        // and invalidate redraws the button with the new tint.
        buttonTintList = states; if (SDK_INT >= 29) buttonTintBlendMode = BlendMode.SRC_IN else buttonTintMode = PorterDuff.Mode.SRC_IN; invalidate()
    }

}
