/*
 * Builds the units-drop dialog from an inflated layout. It colors the title, message and divider
 * lines from the theme, and fills the message with the game title and the lowercased currency
 * name, bolding the title. It adds four numbered entries plus an install-now entry. The positive
 * button runs the handler and then dismisses, and the optional dismiss and cancel listeners are
 * attached. Every view is looked up null-safely, so a missing view just skips its step.
 */
package app.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.base.BaseDialog
import app.prefs.SpanFormatter
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.telvolio.views.text.NumberedListTextView
import com.brinetia.loyaltyplaymixlist.data.Game
import java.util.Locale

class UnitsDropDialog(
    context: Context,
    game: Game,
    positiveHandler: View.OnClickListener?,
    dismissListener: DialogInterface.OnDismissListener?,
    cancelListener: DialogInterface.OnCancelListener?
) : BaseDialog(context, "UNITS_DROP") {

    /**
     * If inflation gives null, every lookup below is null and each init step that uses it is
     * skipped.
     */
    val root: View? = View.inflate(context, R.layout.telvolio_dialog_units_drop, null)
    val titleText = root?.findViewById<TelvoLioTextView>(R.id.dialog_units_drop_title)
    val titleLine = root?.findViewById<View>(R.id.dialog_units_drop_title_line)
    val messageText = root?.findViewById<TelvoLioTextView>(R.id.dialog_units_drop_message)
    val listView = root?.findViewById<NumberedListTextView>(R.id.dialog_units_drop_list)
    val messageLine = root?.findViewById<View>(R.id.dialog_units_drop_message_line)
    val positiveButton = root?.findViewById<RoundButton>(R.id.dialog_unit_drop_positive)

    init {
        titleText?.setTextColor(TelvoLio.colors.primaryText)
        titleLine?.setBackgroundColor(TelvoLio.colors.divider)
        messageText?.setTextColor(TelvoLio.colors.primaryText)
        messageLine?.setBackgroundColor(TelvoLio.colors.divider)
        // The placeholders are filled in list order, title first and then the currency name
        // lowercased with the default locale.
        messageText?.text = SpanFormatter.getInstance().fillPlaceholders(
            context.getString(R.string.telvolio_dialog_units_drop_message),
            listOf(game.title, TelvoLio.currencyName.lowercase(Locale.getDefault()))
        )
        // The bold part is the same game.title placed in the message above, so the two must stay
        // in step.
        messageText?.setBoldParts(listOf(game.title))
        // The first list holds the four entry strings; the second holds only the install-now
        // string.
        listView?.addEntries(
            listOf(
                context.getString(R.string.telvolio_dialog_units_drop_list1),
                context.getString(R.string.telvolio_dialog_units_drop_list2),
                context.getString(R.string.telvolio_dialog_units_drop_list3),
                context.getString(R.string.telvolio_dialog_units_drop_list4)
            ),
            listOf(
                context.getString(R.string.telvolio_install_now)
            )
        )
        positiveButton?.let {
            // The handler runs before dismiss(); with a null handler the button still dismisses.
            bindPositiveButton(it) { v ->
                positiveHandler?.onClick(v)
                dismiss()
            }
        }

        dismissListener?.let {
            addOnDismissListener(it)
        }

        cancelListener?.let {
            addOnCancelListener(it)
        }

        // Set last, after every view is configured.
        builder.setView(root)
    }
}
