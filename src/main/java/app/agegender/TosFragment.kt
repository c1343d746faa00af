/*
 * Terms-of-service screen hosted by MainActivity. Setup colours the views, fills the title with
 * the currency name, and wires the accept and decline buttons through one-time click listeners. It
 * links the checkbox form to the accept button so the button is normal only while the form reports
 * completion, then checks the whole form. submitTerms is the network step awaited by
 * TosAcceptClick: it sends a refresh request on the IO dispatcher and, on success, flags the user
 * as having accepted terms; on failure it shows an error dialog and returns false.
 */
package app.agegender

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import app.base2.ErrorDialog
import app.image2.ImageLoader
import app.network.loyalty.LoyaltyRepository
import app.network.loyalty.RefreshFetchLambda
import app.network.route.RouteResult
import app.prefs.OneTimeClickListener
import app.prefs.SpanFormatter
import app.util.executeRequest
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.main.TermsCheckboxForm
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.telvolio.views.pressable.ShrinkableButton
import com.brinetia.telvolio.views.text.TelvoLioTextView
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import user.profile.UserProfileUpdater

internal class TosFragment : Fragment() {
    lateinit var mActivity: MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.telvolio_tos_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a MainActivity host this returns before mActivity is set, so the lateinit field
        // stays uninitialised and the form's sheets are not set up.
        val mainActivity = activity as? MainActivity ?: return

        this.mActivity = mainActivity
        requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form)
                .setupMoreSheets(mainActivity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets the activity's one-time click registry before the new listeners are attached
        // below.
        activity?.apply { OneTimeClickListener.Registry.resetActivity(this) }

        view.setBackgroundColor(TelvoLio.colors.background)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolioEarnTosTitle).setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<ShrinkableButton>(R.id.telvolioEarnTosDecline).setTextColor(TelvoLio.colors.secondaryText)

        requireView().findViewById<View>(R.id.telvolioEarnTosTopDivider).setBackgroundColor(TelvoLio.colors.divider)
        requireView().findViewById<View>(R.id.telvolioEarnTosBottomDivider).setBackgroundColor(TelvoLio.colors.divider)

        requireView().findViewById<AppCompatTextView>(R.id.telvolioEarnTosTitle).text = SpanFormatter.fillPlaceholder(
                view.context.getString(R.string.telvolio_tos_dialog_title), TelvoLio.currencyName.capitalize(Locale.getDefault())
        )
        requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).setOnClickListener(OneTimeClickListener(TosAcceptClick(this, view)))
        // Accept starts disabled and changes state only through the form's onComplete callback
        // assigned below.
        requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).applyDisabledState()
        requireView().findViewById<ShrinkableButton>(R.id.telvolioEarnTosDecline).setOnClickListener(OneTimeClickListener {
            view.context.logEvent("TERMS_DECLINE")
            // Declining finishes the activity and removes its task rather than returning to an
            // earlier screen.
            activity?.finishAndRemoveTask()
        })
        requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form).onComplete = {
            requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).apply {
                if (it) applyNormalState() else applyDisabledState()
            }
        }

        // Called after onComplete is assigned, so any completion callback this triggers reaches
        // the accept button.
        requireView().findViewById<TermsCheckboxForm>(R.id.telvolio_earn_tos_checkbox_form).setAllChecked(true)

        val image = requireView().findViewById<ImageView>(R.id.telvolioEarnTosImage)
        ImageLoader.loadImage(image, ImageLoader.imageUrl("TOS", ImageLoader.ImageFormat.PNG))

        view.context.logEvent("TERMS_OF_SERVICE_VIEW")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    suspend fun submitTerms(context: Context): Boolean {
        val result = executeRequest(LoyaltyRepository.client, context, Dispatchers.IO, RefreshFetchLambda())

        when (result) {
            is RouteResult.Success<*> -> {
                val user = UserProfileUpdater.getUser(context)
                // A null user is skipped, yet the method still returns true.
                user?.isTos = true
            }
            is RouteResult.Failure -> {
                // The dialog shows the failure's domain, message and code; returning false makes
                // TosAcceptClick skip the follow-ups and the move to home.
                ErrorDialog(context, result.domain, result.message, result.code)
                return false
            }
        }
        return true
    }
}
