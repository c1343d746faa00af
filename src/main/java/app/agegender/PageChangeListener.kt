/*
 * Reacts to page changes in the main view pager. Selecting a loading page starts its loading.
 * Selecting the mixlist page shows the how-to-earn dialog, but only on the first such visit ever.
 * Every selection resets the activity's one-time click registry.
 */
package app.agegender

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import app.base2.EarnCoinsDialog
import app.prefs.OneTimeClickListener
import app.prefs.PrefsStore
import com.brinetia.telvolio.main.MainActivityViewPager

//page change listener indicating page events
class PageChangeListener(
        private val pager: MainActivityViewPager,
        private val pagerAdapter: MainActivityViewPager.FragmentTabAdapter,
        private val activity: Activity,
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * The adapter's fragment list is indexed by the same position the pager reports.
     */
    override fun onPageSelected(position: Int) {
        val fragment = pagerAdapter.fragments[position]

        if (fragment is LoadingFragment) {
            fragment.startLoading()
        }
        if(pagerAdapter.fragments[position] is MixlistFragment) {
            pager.context.let { context ->
                // Show the how-to-earn dialog only once
                if (!PrefsStore.getBoolean(context, "how_to_earn_dialog_shown")) {
                    EarnCoinsDialog(context, null, null).show()
                    // The flag is written right after show(), so later visits to the mixlist page
                    // skip the dialog even if this one is dismissed at once.
                    PrefsStore.putBoolean(context, "how_to_earn_dialog_shown", true)
                }
            }
        }

        OneTimeClickListener.Registry.resetActivity(activity)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
