/*
 * Click handler that logs FOOTER_PRIVACY and opens the privacy web screen; the clicked view is
 * ignored.
 */
package app.mixlist.holders

import android.app.Activity
import android.content.Context
import android.view.View
import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity

class FooterPrivacyClick(val context: Context) : (View) -> Unit {

  override operator fun invoke(v: View) {
    context.logEvent("FOOTER_PRIVACY")
    context.startActivity(TelvoLioWebActivity.privacyIntent(context))
    // overridePendingTransition exists only on Activity, so any other context keeps the default
    // transition.
    if (context is Activity) {
      context.overridePendingTransition(R.anim.telvolio_fade_in, R.anim.telvolio_nothing)
    }
  }
}
