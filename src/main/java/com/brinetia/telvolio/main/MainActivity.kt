/*
 * Hosts the onboarding and game-list pager and binds MessengerService for its lifetime, so exit
 * can report earnings to the host. onCreate picks the first page from the intent extras, and the
 * page methods after it all append through showPage. refresh and exit both close this screen;
 * refresh replaces it with a new list screen.
 */
package com.brinetia.telvolio.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.RemoteException
import androidx.fragment.app.Fragment
import app.agegender.AgeGenderFragment2
import app.agegender.LoadingFragment
import app.agegender.PageChangeListener
import app.agegender.RootDetectedFragment
import app.agegender.ServiceBinder
import app.agegender.TosFragment
import app.agegender.VpnDetectedFragment
import app.base2.ExitDialog
import app.base2.PromoDialogManager
import app.telvolio.launch.TelvoLioBaseActivity
import com.brinetia.loyaltyplaymixlist.utils.FeatureManager
import com.brinetia.telvolio.R
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.services.MessengerService
import user.profile.UserProfileUpdater

/**
 * The SDK's main screen. A launch with a payload logs in first and comes back with show_signup;
 * the pager then walks through the terms, birthday and gender, the loading page and the game list,
 * or straight to the list with show_mixlist_first.
 */
class MainActivity : TelvoLioBaseActivity() {

    private lateinit var pager: MainActivityViewPager
    private lateinit var pageChangeListener: PageChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.telvolio_activity_main)
        if (intent.hasExtra(TelvoLio.PAYLOAD_EXTRA) && !isLaunching) launchTelvoLio()
        // While isLaunching holds, no pager is built and no service bound, so the rest of onCreate
        // runs only when no launch is in progress.
        if (isLaunching) return

        // BIND_AUTO_CREATE starts the service if needed; exit sends through
        // ServiceBinder.messenger, and onDestroy unbinds this same shared connection.
        bindService(Intent(this, MessengerService::class.java), ServiceBinder.connection, Context.BIND_AUTO_CREATE)

        pager = findViewById(R.id.telvolioMainViewpager)
        val adapter = pager.FragmentTabAdapter(supportFragmentManager)
        pager.adapter = adapter
        pageChangeListener = PageChangeListener(pager, adapter, this)
        pager.addOnPageChangeListener(pageChangeListener)
        // show_mixlist_first wins when both extras are set; with neither, the loading page comes
        // first.
        when {
            intent.getBooleanExtra("show_mixlist_first", false) -> pager.addFragment(pager.mixlistFragment)
            intent.getBooleanExtra("show_signup", false) -> pager.addFragment(TosFragment())
            else -> pager.addFragment(LoadingFragment())
        }
        // The first page gets no page-selected call from the pager, so it is started here.
        pager.post { pageChangeListener.onPageSelected(pager.currentItem) }
    }

    override fun onResume() {
        super.onResume()
        // Pending promo dialogs wait until the SDK is initialised, and each resume tries again.
        if (TelvoLio.isInitialized) PromoDialogManager.showPendingDialogs(this)
    }

    override fun onDestroy() {
        // unbindService throws for a connection that isn't bound, so the flag gates the call and
        // is reset after it.
        if (ServiceBinder.bound) {
            unbindService(ServiceBinder.connection)
            ServiceBinder.bound = false
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the screen by itself; the exit dialog decides.
        ExitDialog(this).show()
    }

    /**
     * The terms were accepted: birthday and gender come next while that feature is on.
     */
    fun continueToHome() {
        // The feature flag is read on each call.
        if (FeatureManager.getFeature("age_gender").enabled) showPage(AgeGenderFragment2()) else showPage(LoadingFragment())
    }

    fun onAgeGenderSubmitted() = showPage(LoadingFragment())

    fun showMixlist() = showPage(pager.mixlistFragment)

    fun onVpnDetected() = showPage(VpnDetectedFragment())

    fun onRootDetected() = showPage(RootDetectedFragment())

    /**
     * Loads the game list again on a new screen.
     */
    fun refresh() {
        // The extra makes the new screen skip onboarding; the 0, 0 transition after finish hides
        // the swap.
        startActivity(Intent(this, MainActivity::class.java).putExtra("show_mixlist_first", true))
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Ends the session: the host gets what was earned through MessengerService, and the SDK's task
     * closes.
     */
    fun exit() {
        val data = Bundle().apply {
            putString("hostUserId", UserProfileUpdater.getLocalUser(this@MainActivity)?.hostUserId)
            // Example: a session balance of 150 over a starting 100 reports 50; the value is
            // negative if the balance fell.
            putInt("currencyGained", TelvoLio.sessionCurrencyBalance - TelvoLio.startingCurrencyBalance)
            putString("currencyName", TelvoLio.currencyName)
            putString("currencyIcon", TelvoLio.currencyIcon)
        }
        try {
            // The message's what is 1 and the bundle travels as obj; with no messenger nothing is
            // sent, and the task still closes.
            ServiceBinder.messenger?.send(Message.obtain(null, 1, data))
        } catch (e: RemoteException) {
            // The host's process is gone, so nobody is left to tell.
        }
        finishAndRemoveTask()
    }

    private fun showPage(fragment: Fragment) {
        // Fragments are compared by instance, so this blocks only repeats of
        // pager.mixlistFragment; any newly built page is added unless the activity is finishing.
        if (!isFinishing && fragment !in (pager.adapter as MainActivityViewPager.FragmentTabAdapter).fragments) {
            pager.addFragment(fragment)
        }
    }
}
