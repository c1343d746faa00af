/*
 * Click handler that logs FOOTER_SUPPORT and starts the support web screen, keeping the default
 * activity transition.
 */
package app.mixlist.holders

import android.content.Context
import android.view.View
import app.util.logEvent
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity

class FooterSupportClick(val context: Context) : (View) -> Unit {

  override operator fun invoke(v: View) {
    context.logEvent("FOOTER_SUPPORT")
    context.startActivity(TelvoLioWebActivity.supportIntent(context))
  }
}
