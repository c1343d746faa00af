/*
 * Handles a birthday picked in the date picker on the age/gender screen. It stores the date on the
 * fragment as a JSON object, logs it, and shows it in the birthday field in the current language's
 * format. It then returns focus to that field, re-checks the accept button and resets the one-time
 * click registry for the activity.
 */
package app.agegender

import android.content.Context
import android.os.Bundle
import app.prefs.OneTimeClickListener
import app.ui.dialog.datepicker.DatePickerBase
import app.ui.dialog.datepicker.DateSelectionListener
import app.util.logEvent
import app.util2.LocaleUtil
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import org.json.JSONException
import org.json.JSONObject

//simple listener class which listens to birthday
class BirthdayListener(private val fragment: AgeGenderFragment2, private val context: Context) : DateSelectionListener {

    /**
     * Builds the {y, m, d} object first; if any put fails, it returns before anything else runs,
     * so the fragment, the log and the text all stay unchanged.
     */
    override fun onDateSelected(day: Int, month: Int, year: Int) {
        val date = JSONObject()
        try {
            date.put("y", year)
            date.put("m", month)
            date.put("d", day)
        } catch (e: JSONException) {
            return
        }

        fragment.birthday = date

        val eventBundle = Bundle()
        eventBundle.putInt("year", year)
        eventBundle.putInt("month", month)
        eventBundle.putInt("day", day)
        // The event carries the same three numbers as the stored JSON.
        logEvent(context, "BIRTHDAY_DATE_CHOOSE", eventBundle)

        val birthdayTextView = fragment.requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_birthday_input)

        // Korean and Japanese use year-month-day with their own suffixes, for example
        // 1990년<month>5일, while every other language gets day month, year, as in "5 <month>,
        // 1990"; the month name always comes from a string resource.
        val dateText = when (LocaleUtil.getSupportedLanguage()) {
            "ko" -> {
                "${year}년${context.getString(DatePickerBase.run { month.fullMonthNameRes })}${day}일"
            }

            "ja" -> {
                "${year}年${context.getString(DatePickerBase.run { month.fullMonthNameRes })}${day}日"
            }

            else -> {
                "$day ${context.getString(DatePickerBase.run { month.fullMonthNameRes })}, $year"
            }
        }

        birthdayTextView.text = dateText
        birthdayTextView.requestFocus()
        // This runs after the birthday is set, so the accept-button check sees the new value.
        fragment.updateAcceptButton()

        val activity = fragment.activity
        activity?.let {
            OneTimeClickListener.Registry.resetActivity(it)
        }
    }

    /**
     * When the picker closes without a choice, focus still returns to the birthday field.
     */
    override fun onPickerClosed() {
        fragment.requireView().findViewById<TelvoLioTextView>(R.id.telvolio_age_gender_birthday_input).requestFocus()
    }

}
