/*
 * Until TelvoLio is initialized, each activity only starts TelvoLio.launchInternal and, on a
 * non-null result, finishes and hands off to MainActivity. Once TelvoLio is initialized, onStart
 * and onResume raise the shared counters in AppLifecycleTracker, onPause and onStop lower them,
 * and resume and pause also set TelvoLioLauncher.forceShow and activityRef. onStart, onPause and
 * onStop return early while TelvoLio is uninitialized, so the counters only include activities
 * seen after initialization. onCreate installs a CrashHandler as the default uncaught exception
 * handler, and onDestroy removes one and restores the head of CrashHandler.handlers.
 */
package app.telvolio.launch

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsHolder
import app.prefs.OneTimeClickListener
import app.agegender.CrashHandler
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.main.MainActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A base activity for TelvoLio. Responsible for inflating TelvoLio
 * and then launching the MainActivity in it
 */
abstract class TelvoLioBaseActivity : AppCompatActivity() {
    /**
     * Set to true in onCreate and onResume only when TelvoLio is initialized, and set to false in
     * onPause.
     */
    internal var isResumed = false

    /**
     * Becomes true once launchInternal returns non-null and this activity finishes in favour of
     * MainActivity.
     */
    var handedOff = false
    /**
     * Stops onCreate and onResume from starting a second launch while one is running.
     */
    var isLaunching = false

    /**
     * Inflate TelvoLio then launch MainActivity
     */
    fun launchTelvoLio(){
        isLaunching = true
        CoroutineScope(Dispatchers.Main).launch {
            val payload =  intent.getParcelableExtra<TelvoLioPayload>("telvolioPayload")
            val launchSignupUi = TelvoLio.launchInternal(
                this@TelvoLioBaseActivity,
                payload
            )

            // A null result means no handoff: the activity stays open and isLaunching is cleared,
            // so a later onResume can try again.
            launchSignupUi?.let {
                handedOff = true
                finish()
                // start main activity
                val intent = Intent(
                    this@TelvoLioBaseActivity,
                    MainActivity::class.java
                )
                // The non-null result from launchInternal is passed on as MainActivity's
                // "show_signup" extra.
                intent.putExtra("show_signup", it)
                startActivity(intent)
                // A zero animation pair turns off the transition animation for the switch to
                // MainActivity.
                overridePendingTransition(0, 0)
            }
            isLaunching = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation installs a new CrashHandler bound to this activity, even when it then
        // returns early to launch TelvoLio.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))

        if (!TelvoLio.isInitialized) {
            if (!isLaunching) {
                launchTelvoLio()
            }
            return
        }

        isResumed = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches by the context's simple class name, so it removes the first handler for any
        // instance of this activity class.
        val handler = CrashHandler.handlers.firstOrNull { it is CrashHandler && it.context.javaClass.simpleName == javaClass.simpleName }
        if (handler != null) {
            CrashHandler.handlers.remove(handler)
        }

        // Whatever handlers.peek() returns becomes the default handler after the removal.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.handlers.peek())
    }

    override fun onPause() {
        super.onPause()

        if (!TelvoLio.isInitialized) {
            return
        }

        isResumed = false
        // launchMainActivity forces a show only while a TelvoLio screen is resumed.
        TelvoLioLauncher.forceShow = false
        // Lowers resumedCount and, when it reaches zero, posts the background check to run after
        // 700 ms.
        AppLifecycleTracker.onPaused()
        AnalyticsHolder.analytics?.logTagged(this.javaClass.simpleName, "_PAUSE", this)
    }

    override fun onResume() {
        super.onResume()

        if (!TelvoLio.isInitialized) {
            if (!isLaunching) {
                launchTelvoLio()
            }
            return
        }

        isResumed = true

        OneTimeClickListener.Registry.resetActivity(this)

        // The weak reference lets the launcher point at this activity without keeping it alive.
        TelvoLioLauncher.activityRef = WeakReference(this)
        TelvoLioLauncher.forceShow = true

        // Suppose A pauses (1→0, check posted) and B resumes within 700 ms: backgroundPending is
        // false, so the check is removed and no background is sent. If the check already ran,
        // backgroundPending is true, and resetting it here ends that background period.
        AppLifecycleTracker.resumedCount++
        if (AppLifecycleTracker.resumedCount == 1) {
            // Cancel pending background if transition occurred within the grace period
            if (AppLifecycleTracker.backgroundPending)
                AppLifecycleTracker.backgroundPending = false
            else
                AppLifecycleTracker.mainHandler.removeCallbacks(AppLifecycleTracker.backgroundTask)
        }

        AnalyticsHolder.analytics?.logTagged(this.javaClass.simpleName, "_RESUME", this)
    }

    override fun onStart() {
        super.onStart()

        if (!TelvoLio.isInitialized) {
            return
        }

        // foregroundPending starts true and is set back to true after onBackground, so
        // onForeground fires only on the first start after launch or after a background.
        AppLifecycleTracker.startedCount++
        if (AppLifecycleTracker.startedCount == 1) {
            if(AppLifecycleTracker.foregroundPending)
                AppLifecycleTracker.lifecycleListener.onForeground()
            AppLifecycleTracker.foregroundPending = false
        }
    }

    override fun onStop() {
        super.onStop()

        if (!TelvoLio.isInitialized) {
            return
        }

        // Lowers startedCount and reports background if it is zero and a background is pending.
        AppLifecycleTracker.onStopped()
    }
}
