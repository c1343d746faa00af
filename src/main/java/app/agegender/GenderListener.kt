/*
 * Handles a gender choice on the age/gender screen. It stores the value on the fragment, logs it
 * and shows its label from the fragment's view model. It then focuses the field, re-checks the
 * accept button and resets the activity's one-time click registry.
 */
package app.agegender

import android.content.Context
import android.os.Bundle
import app.prefs.OneTimeClickListener
import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

//simple listener class which listens to gender selection
class GenderListener(private val fragment: AgeGenderFragment2, private val context: Context): Function1<Int, Unit> {

    fun onGenderSelected(gender: Int) {
        fragment.gender = gender

        val eventBundle = Bundle()
        eventBundle.putInt("gender", gender)
        logEvent(context, "GENDER_CHOOSE", eventBundle)

        val genderTextView = fragment.requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_gender_input)
        genderTextView.text = context.getString(fragment.genderViewModel.genderLabelRes(gender))

        fragment.requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_gender_input).requestFocus()
        fragment.updateAcceptButton()

        val activity = fragment.activity
        if (activity != null) OneTimeClickListener.Registry.resetActivity(activity)
    }

    /**
     * Implementing Function1 lets this object be passed wherever an (Int) -> Unit callback is
     * expected; each call simply forwards to onGenderSelected.
     */
    override fun invoke(value: Int) {
        onGenderSelected(value)
    }
}
