/*
 * Error dialog whose text, colors and icon all come from a FancyErrorViewModel. The constructor
 * binds the text, applies the colors and loads the icon, then attaches the inflated layout to the
 * builder, and only then wires the button and copy area. Tapping the copy area copies the view
 * model's copy value to the clipboard under its label and shows its toast message. The positive
 * button only dismisses the dialog.
 */
package app.base

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.telvolio.R

/**
 * Common dialog for showing an error to the user, with a code that can be copied
 */
open class FancyErrorDialog(
    context: Context,
    private val viewModel: FancyErrorViewModel,
    dialogType: String
) : BaseDialog(context, dialogType) {

    private val style = DialogStyleDefaults

    private val view = View.inflate(context, R.layout.common_dialog_fancy_error, null)

    private val titleLine = view.findViewById<View>(R.id.common_auto_clicker_title_line)
    private val titleView = view.findViewById<BrinetiaTextView>(R.id.common_fancy_error_title)
    private val bodyView = view.findViewById<BrinetiaTextView>(R.id.common_fancy_error_dialog_body)
    private val positiveButton = view.findViewById<BrinetiaTextView>(R.id.common_fancy_error_positive)

    private val copyComponent = view.findViewById<ConstraintLayout>(R.id.common_fancy_error_copy_component)
    private val copyTitleView = view.findViewById<BrinetiaTextView>(R.id.common_fancy_error_copy_title)
    private val copyCodeView = view.findViewById<BrinetiaTextView>(R.id.common_copy_code)
    private val copyIcon = view.findViewById<ImageView>(R.id.common_copy_icon)

    init {

        bindText()
        applyColors()
        viewModel.loadIcon(copyIcon)

        builder.setView(view)

        bindCopy()
    }

    /**
     * Label, value and toast message are read once here, so the listener keeps these strings even
     * if the view model later returns others.
     */
    private fun bindCopy() {
        bindPositiveButton(positiveButton) {
            dismiss()
        }
        val copyLabel = viewModel.getCopyLabel()
        val copyText = viewModel.getCopyValue()
        val toastMessage = viewModel.getToastMessage()
        copyCodeView.apply {
            setText(copyText)
            // Not clickable, so a tap on the code reaches the copy area's listener.
            isClickable = false
        }
        // The listener sits on the whole copy component, so a tap anywhere inside it copies the
        // code.
        copyComponent.setOnClickListener(CopyClickListener(context, copyLabel, copyText, toastMessage))
    }

    private fun applyColors() {
        view.setBackgroundColor(viewModel.getBackgroundColor())
        titleLine.setBackgroundColor(viewModel.getTitleLineColor())
        titleView.setTextColor(viewModel.getTitleColor())
        bodyView.setTextColor(viewModel.getBodyColor())
        positiveButton.setTextColor(viewModel.getPositiveTextColor())
        copyComponent.setBackgroundColor(viewModel.getCopyBackgroundColor())
        copyTitleView.setTextColor(viewModel.getCopyTitleColor())
        copyCodeView.setTextColor(viewModel.getCopyCodeColor())
    }

    private fun bindText() {
        titleView.text = viewModel.getTitle()
        bodyView.text = viewModel.getBody()
        // LinkMovementMethod makes link spans in the body respond to taps.
        bodyView.movementMethod = LinkMovementMethod.getInstance()
        positiveButton.text = viewModel.getPositiveText()
        copyTitleView.text = viewModel.getCopyTitle()

    }

    /**
     * Reports the dialog as not cancelable, leaving the positive button as the exit this class
     * wires.
     */
    override fun isCancelable() = false
}
