/*
 * Screen shown when a VPN is detected: it colours its texts, turns one phrase of the subtext into
 * a tappable link to the terms, loads an image and lets swipe-to-refresh ask MainActivity to
 * refresh. Every resume after the first also posts a refresh, so coming back from the terms page
 * or elsewhere triggers one. The isFirstResume flag separates the initial resume from later ones.
 */
package app.agegender

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.views.text.TelvoLioTextView
import com.brinetia.loyaltyplaymixlist.commonviews.SmoothSwipeRefresh

class VpnDetectedFragment : Fragment() {
    private var isFirstResume = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.telvolio_vpn_detected_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a context nothing below is set up, including the refresh listener.
        val context = context ?: return

        view?.setBackgroundColor(TelvoLio.colors.background)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_vpn_detected_text).setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolio_vpn_detected_subtext).setTextColor(TelvoLio.colors.secondaryText)

        val spannable = SpannableStringBuilder(context.getString(R.string.telvolio_vpn_detected_subtext))
        // The full subtext and the phrase to style are passed together with the link span and the
        // accent colour.
        SpanFormatter.insertSpan(
                spannable, context.getString(R.string.telvolio_vpn_detected_subtext_colored),
                TermsLinkSpan(context), TelvoLio.colors.accent
        ).let { spanned ->
            requireView().findViewById<TelvoLioTextView>(R.id.telvolio_vpn_detected_subtext)
                    .apply {
                        // LinkMovementMethod lets the TextView pass taps to the ClickableSpan;
                        // without it the link text would not respond.
                        movementMethod = LinkMovementMethod.getInstance()
                        text = spanned
                    }
        }

        requireView().findViewById<ImageView>(R.id.telvolio_vpn_detected_image).apply {
            ImageLoader.loadUrl(this, "BrokenRobot")
        }
        setupRefresh(context)
    }

    fun setupRefresh(context: Context) {
        // The refresh is reached only when the host is a MainActivity; otherwise a swipe just logs
        // the event.
        requireView().findViewById<SmoothSwipeRefresh>(R.id.telvolio_vpn_detected_swipe_container).setOnRefreshListener {
            context.logEvent("SWIPE_REFRESH_VPN")
            (activity as? MainActivity)?.refresh()
        }

        requireView().findViewById<SmoothSwipeRefresh>(R.id.telvolio_vpn_detected_swipe_container)
                .setColorSchemeColors(TelvoLio.colors.accent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (!isFirstResume) {
            // Later resumes post the refresh to the current thread's looper, so it runs after
            // onResume returns rather than inside it.
            Handler().post { (activity as? MainActivity)?.refresh() }
        }
        isFirstResume = false
    }
}
