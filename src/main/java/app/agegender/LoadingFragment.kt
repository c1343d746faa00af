/*
 * Shows a themed loading screen, and when loading starts it opens the mixlist in MainActivity
 * after a fixed delay. Loading starts on its own only when the IS_FIRST_FRAGMENT argument is true.
 * Otherwise the pager's page listener calls startLoading when this page is selected. Alongside the
 * delay it fetches the active badge and logs a loading event.
 */
package app.agegender

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.syroren.streak.SyroRenManager
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.telvolio.views.text.TelvoLioTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoadingFragment : Fragment() {
    companion object {
    }

    private lateinit var mActivity: MainActivity

    /**
     * Colors are applied here because the view from onCreateView already exists by this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val textView = requireView().findViewById<TelvoLioTextView>(R.id.telvolioLoadingText)
        textView.setTextColor(TelvoLio.colors.primaryText)
        requireView().findViewById<TelvoLioTextView>(R.id.telvolioLoadingText).rootView.setBackgroundColor(TelvoLio.colors.background)
        if (arguments?.getBoolean("IS_FIRST_FRAGMENT") == true) {
            startLoading()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.telvolio_loading_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing unless hosted by MainActivity; mActivity must be assigned before the delayed
     * runnable reads it.
     */
    fun startLoading() {
        val mainActivity = activity
        if (mainActivity !is MainActivity) {
            return
        }
        this@LoadingFragment.mActivity = mainActivity

        // The mixlist opens 3000 ms later on the calling thread's looper.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                this@LoadingFragment.mActivity.showMixlist()
            }
        }, 3000)

        // The badge fetch runs in the view's lifecycle scope, so it is cancelled if the view is
        // destroyed first.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            context?.let {
                SyroRenManager.fetchActiveBadge(it)
            }
        }

        logEvent(this@LoadingFragment.mActivity, "MIXLIST_LOADING")
    }

}
