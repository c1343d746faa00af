/*
 * Collects a birthday and a gender through two picker dialogs and submits both through the loyalty
 * repository. The two values live in the public fields birthday and gender, and each dialog
 * receives a listener that holds this fragment. The accept button is disabled when click listeners
 * are wired in onViewCreated, and it switches to its normal state only when updateAcceptButton
 * finds both values non-null. Pressing accept shows a loading state and runs an AgeGenderLambda
 * request; afterwards it resets the button and tells a MainActivity host that the step is done.
 */
package app.agegender

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.base.BirthdayDialog
import app.base2.BirthdayDialogViewModel
import app.base2.GenderPickerDialog
import app.base2.GenderPickerViewModel
import app.image2.ImageLoader
import app.network.loyalty.AgeGenderLambda
import app.network.loyalty.LoyaltyRepository
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.util.executeRequest
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class AgeGenderFragment2 : Fragment() {

    /**
     * Holds integer keys "d", "m" and "y", which are read when the birthday dialog reopens; it
     * stays null until a date is chosen, and while null the accept button stays disabled.
     */
    var birthday: JSONObject? = null
    /**
     * Null until a gender is picked; it is passed to GenderPickerDialog as the preselected value.
     */
    var gender: Int? = null

    /**
     * Scoped to the host activity, so these view models are shared with other users of the same
     * activity rather than recreated with this fragment.
     */
    private val birthdayViewModel: BirthdayDialogViewModel by activityViewModels()
    internal val genderViewModel: GenderPickerViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.telvolio_fragment_age_gender, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The same reset is repeated after the submit request finishes.
        activity?.let { OneTimeClickListener.resetActivity(it) }

        applyColors(view)
        setupClickListeners(view)

        // The title comes from a placeholder string filled with the currency name, with its first
        // letter upper-cased in the default locale; for example, "coins" becomes "Coins".
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_title).text = SpanFormatter.instance.fillPlaceholder(
            view.context.getString(R.string.telvolio_tos_dialog_title),
            TelvoLio.currencyName.capitalize(Locale.getDefault())
        )

        ImageLoader.instance.loadImage(
            requireView().findViewById<ImageView>(R.id.telvolio_age_gender_image),
            ImageLoader.instance.imageUrl(
                "TOS",
                ImageLoader.ImageFormat.PNG
            )
        )

        logEvent(view.context, "BIRTHDAY_GENDER_CREATE")
    }

    fun applyColors(view: View) {
        view.setBackgroundColor(TelvoLio.colors.background)

        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_title)
            .setTextColor(TelvoLio.colors.primaryText)

        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_birthday_title)
            .setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_birthday_input)
            .setTextColor(TelvoLio.colors.primaryText)

        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_gender_title)
            .setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_gender_input)
            .setTextColor(TelvoLio.colors.primaryText)

        requireView().findViewById<View>(R.id.telvolio_age_gender_divider)
            .setBackgroundColor(TelvoLio.colors.divider)
    }

    fun setupClickListeners(view: View) {
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_birthday_input)
            .setOnClickListener(OneTimeClickListener {
                val dialog = BirthdayDialog(view.context, birthdayViewModel).also {
                    it.listener = BirthdayListener(this@AgeGenderFragment2, view.context)
                }
                dialog.show()
                // Size the dialog to 260 x 360 dp using the dialog's screen density
                dialog.dialog?.window?.setLayout(
                    ((dialog.context?.resources?.displayMetrics?.density ?: 0f) * 260).toInt(),
                    ((dialog.context?.resources?.displayMetrics?.density ?: 0f) * 360).toInt()
                )
                // Reopens the dialog at the stored date; if any of "d", "m" or "y" is missing or
                // not an int, the JSONException is swallowed and the dialog keeps its own starting
                // date.
                birthday?.let {
                    try {
                        dialog.scrollToDate(it.getInt("d"), it.getInt("m"), it.getInt("y"))
                    } catch(e: JSONException) {
                        // do nothing
                    }
                }
            })

        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_gender_input)
            .setOnClickListener(OneTimeClickListener {
                // The current gender, possibly null, is handed in as the starting choice.
                GenderPickerDialog(
                    view.context,
                    genderViewModel,
                    gender,
                    GenderListener(this@AgeGenderFragment2, view.context)
                ).show()
            })

        requireView().findViewById<RoundButton>(R.id.telvolio_age_gender_accept)
            .setOnClickListener(OneTimeClickListener {
                logEvent(view.context, "BIRTHDAY_GENDER_CONT")

                requireView().findViewById<RoundButton>(R.id.telvolio_age_gender_accept)
                    .startLoading()

                // Runs on Main so the button and activity can be touched after the request;
                // executeRequest is given Dispatchers.IO for the request itself. The job belongs to
                // the view and is cancelled when the view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    // The lines below run only after executeRequest returns; both values are
                    // asserted non-null here, so they must be set before the button is pressed.
                    executeRequest(
                        LoyaltyRepository.instance.client, view.context, Dispatchers.IO,
                        AgeGenderLambda(
                            birthday!!,
                            gender!!
                        )
                    )

                    requireView().findViewById<RoundButton>(R.id.telvolio_age_gender_accept)
                        .resetState(true)
                    (activity as? MainActivity)?.onAgeGenderSubmitted()
                    activity?.let { OneTimeClickListener.resetActivity(it) }
                }
            })

        // Starts disabled; only updateAcceptButton switches it back to normal.
        requireView().findViewById<RoundButton>(R.id.telvolio_age_gender_accept)
            .applyDisabledState()
    }

    /**
     * There is no else branch, so once enabled the button is not disabled again here, even if a
     * value is later cleared.
     */
    fun updateAcceptButton() {
        if (birthday != null && gender != null) {
            requireView().findViewById<RoundButton>(R.id.telvolio_age_gender_accept)
                .applyNormalState()
        }
    }

}
