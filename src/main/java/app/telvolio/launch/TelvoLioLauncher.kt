/*
 * Holds launch state shared with TelvoLioBaseActivity (forceShow, activityRef) alongside helpers:
 * a conditional MainActivity launch, a persisted A/B bucket, the overlay window type for the
 * device, and a timed tracking job whose result is sent as a loyalty request.
 */
package app.telvolio.launch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.util.executeRequest
import app.prefs.PrefsStore
import app.installs.GameLauncher
import app.loyalty.marsrover.MarsRoverTrackingJob
import app.network.loyalty.LoyaltyRepository
import app.network.loyalty.MarsLambda
import app.user.UserStore
import user.profile.UserProfileUpdater
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.main.MainActivity
import java.lang.ref.WeakReference
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TelvoLioLauncher {
    private var abGroup = 0
    var sessionId: String? = null
    /**
     * True from a TelvoLio activity's onResume until its onPause.
     */
    var forceShow = false
    var activityRef: WeakReference<Activity>? = null

    fun launchMainActivity(context: Context, bundle: Bundle? = null, shouldForceOpenIfBackground: Boolean = false) {
        // Opens when the caller forces it, when a TelvoLio activity is resumed (forceShow), or
        // when the foreground package equals TelvoLio.hostPid.
        val shouldLaunchMainActivity =
            shouldForceOpenIfBackground
                || forceShow
                || GameLauncher.instance.getForegroundPackage(context) == TelvoLio.hostPid

        if (shouldLaunchMainActivity) {
            val localUser = UserProfileUpdater.getLocalUser(context)
            // A missing local user counts as not having accepted the terms, so "show_signup" is
            // true.
            val isTos = localUser?.isTos ?: false

            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("show_signup", !isTos)
            // A non-Activity context needs NEW_TASK to start an activity; CLEAR_TOP reuses an
            // existing MainActivity by clearing the activities above it.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }

    @Synchronized
    fun getAbGroup(context: Context): Int {
        // Zero means unset both in memory and in prefs; nextInt(100) + 1 gives 1 to 100 (0 becomes
        // 1, 99 becomes 100), so a stored group is never rolled again.
        if (abGroup == 0) {
            abGroup = PrefsStore.instance.getInt(context, "lp_login_ab_group")
            if (abGroup == 0) {
                abGroup = Random().nextInt(100) + 1
                PrefsStore.instance.putInt(context, "lp_login_ab_group", abGroup)
            }
        }
        return abGroup
    }

    /**
     * Overlay window type for the running API level and manufacturer
     */
    fun getOverlayWindowType() : Int {
        @Suppress("DEPRECATION")
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // The O check comes first, so Xiaomi devices on O or later get
            // TYPE_APPLICATION_OVERLAY; TYPE_PHONE covers API 25 and older Xiaomi devices.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 || Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> WindowManager.LayoutParams.TYPE_PHONE
            else -> WindowManager.LayoutParams.TYPE_TOAST
        }
    }

    suspend fun runTimedLaunch(context: Context) {
        val startTime = System.currentTimeMillis()
        val moveBits = withContext(Dispatchers.Default) { MarsRoverTrackingJob(startTime, context).execute() }

        // A result of -1 sends nothing; any other value is submitted through MarsLambda on the IO
        // dispatcher.
        if(moveBits != -1){
            executeRequest(LoyaltyRepository.instance.client, context, Dispatchers.IO, MarsLambda(context, moveBits))
        }
    }
}
