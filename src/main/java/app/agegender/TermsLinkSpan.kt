/*
 * Clickable span that logs an event, opens the terms web screen on tap, and draws its text without
 * the usual link underline.
 */
package app.agegender

import android.app.Activity
import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.mixlist.TelvoLioWebActivity

internal class TermsLinkSpan(private val context: Context) : ClickableSpan() {

    override fun onClick(textView: View) {
        context.logEvent("VPN_DETECTED_TERMS")

        context.startActivity(TelvoLioWebActivity.termsIntent(context))
        (context as? Activity)?.apply {
            overridePendingTransition(R.anim.telvolio_fade_in, R.anim.telvolio_nothing)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
