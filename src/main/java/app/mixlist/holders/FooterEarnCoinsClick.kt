/*
 * Click handler, usable wherever a (View) -> Unit is expected, that logs FOOTER_EARN_COINS and
 * then shows a new EarnCoinsDialog.
 */
package app.mixlist.holders

import android.content.Context
import android.view.View
import app.base2.EarnCoinsDialog
import app.util.logEvent

class FooterEarnCoinsClick(val context: Context) : (View) -> Unit {

  override operator fun invoke(v: View) {
    context.logEvent("FOOTER_EARN_COINS")

    val dialog = EarnCoinsDialog(context, null, null)
    dialog.show()
  }
}
