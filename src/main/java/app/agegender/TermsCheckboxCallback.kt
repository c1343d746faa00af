package app.agegender

import com.brinetia.telvolio.main.TermsCheckboxForm

/**
 * A callback that passes a checked value on to the [TermsCheckboxForm].
 */
class TermsCheckboxCallback(private val form: TermsCheckboxForm) : (Boolean) -> Unit {
  override fun invoke(accepted: Boolean) {
    // One accepted value checks or unchecks every box on the form.
    form.setAllChecked(accepted)
  }
}
