/*
 * Handles the accept tap on the terms screen: the accept button shows loading, the fragment
 * submits the terms on the main dispatcher, and on success the installed apps are reported and age
 * and gender may be synced before moving to home. A 20-second fallback also moves to home if those
 * follow-ups stall. Afterwards the button is reset and the activity's one-time click registry is
 * cleared.
 */
package app.agegender

import android.os.Handler
import android.os.Looper
import android.view.View
import app.installs.InstalledAppsScanner
import app.prefs.OneTimeClickListener
import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.pressable.RoundButton
import com.brinetia.loyaltyplaymixlist.utils.FeatureManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import user.profile.UserProfileUpdater

internal class TosAcceptClick(
        private val fragment: TosFragment,
        private val view: View
) : (View) -> Unit {

    override fun invoke(it: View) {
        view.context.logEvent("TERMS_ACCEPT")
        fragment.requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).startLoading()

        GlobalScope.launch(Dispatchers.Main) {
            val termsSubmitted = fragment.submitTerms(view.context)
            if (termsSubmitted) {
                val handler = Handler(Looper.getMainLooper())
                // Continue anyway if the follow-up requests take longer than 20 seconds
                handler.postDelayed({
                    fragment.requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).resetState(true)
                    fragment.mActivity.continueToHome()
                }, 20000)

                InstalledAppsScanner.reportInstalledApps(view.context)

                if (!FeatureManager.getFeature("age_gender").enabled) {
                    UserProfileUpdater.syncAgeGender(view.context)
                }

                // Cancelling the fallback here stops a second continueToHome once the follow-ups
                // finish in time.
                handler.removeCallbacksAndMessages(null)
                fragment.mActivity.continueToHome()
            }

            // Runs after both success and failure, so a failed submit leaves the button usable
            // again.
            fragment.requireView().findViewById<RoundButton>(R.id.telvolioEarnTosAccept).resetState(true)
            fragment.activity?.apply { OneTimeClickListener.Registry.resetActivity(this) }
        }
    }
}
