/*
 * Decides which follow-up screens and dialogs to show when an activity resumes, and separately
 * whether to raise an auto-clicker notice. showPendingDialogs runs in order: a stored level-up
 * result, a pending badge, a dialog requested by an intent extra, then the power saver dialog.
 * showIfDue reads the clicker hashes known now, starts a background refresh for later calls, and
 * records in lastShownTime when it last notified; that time is shared state on this singleton.
 */
package app.base2

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.telvolio.launch.TelvoLioBaseActivity
import app.levelup.GameLevelUpBundle
import app.levelup.LevelUpBundle
import app.prefs.PrefsStore
import user.profile.UserProfileUpdater
import app.userhandler.UserPlayHandler
import app.util.logEvent
import autoclicker.AUTO_CLICKER_LEVEL_IGNORE
import autoclicker.AUTO_CLICKER_LEVEL_LOG_ONLY
import autoclicker.AUTO_CLICKER_LEVEL_NOTIFY_BLOCK
import autoclicker.AutoClickerManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.brinetia.telvolio.R
import com.brinetia.telvolio.syroren.SyroRenCompleteActivity
import com.brinetia.telvolio.levelups.GameLevelUpActivity

object PromoDialogManager {
    fun showPendingDialogs(activity: Activity) {
        // The finishing check short-circuits first. After it passes, the cast throws unless a
        // TelvoLioBaseActivity is passed.
        if (!activity.isFinishing && (activity as TelvoLioBaseActivity).isResumed) {
            showLevelUp(activity)
            showPendingBadge(activity)
            val intent = activity.intent
            if (intent.getBooleanExtra("show_foreground_notification_dialog", false)) {
                // Removing the extra keeps the dialog from reappearing when this method runs again
                // for the same intent.
                activity.intent.removeExtra("show_foreground_notification_dialog")
                activity.logEvent("TIME_SERVICE_STICKY_NOTIFICATION_VIEW")
                RecordingOnDialog(activity).show()
            }
            // show is called on every pass that reaches this point, with no check in this method.
            PowerSaverDialog(activity, PowerSaverDialogModel(activity)).show()
        }
    }
    private fun showLevelUp(activity: Activity) {
        // An empty stored string parses to null with Gson and malformed JSON is caught, so both
        // cases skip the level-up screen.
        val bundle: LevelUpBundle? = try {
            Gson().fromJson(
                PrefsStore.getString(activity.applicationContext, "levelUpBundle", ""),
                GameLevelUpBundle::class.java
            )
        } catch (e: Exception) {
            null
        }
        if (bundle != null) {
            // Shown once: the stored bundle is cleared as its screen opens.
            PrefsStore.putString(activity.applicationContext, "levelUpBundle", "")
            activity.startActivity(Intent(activity, GameLevelUpActivity::class.java).putExtra("levelUpBundle", bundle))
            activity.overridePendingTransition(R.anim.telvolio_slide_from_bottom, R.anim.telvolio_nothing)
        }
    }
    private fun showPendingBadge(activity: Activity) {
        val user = UserProfileUpdater.getUser(activity)
        if (user != null) {
            val badge = user.syroRenBadge
            if (badge != null) {
                // The badge is cleared on the user object before the screen starts, and the badge
                // value itself travels in the intent extra.
                user.syroRenBadge = null
                activity.startActivity(Intent(activity, SyroRenCompleteActivity::class.java)
                    .putExtra("syroRenBadge", badge))
                activity.overridePendingTransition(R.anim.telvolio_slide_from_bottom,R.anim.telvolio_nothing)
            }
        }
    }

    private var lastShownTime: Long = 0

    fun showIfDue(context: Context, userInitiated: Boolean, nowMillis: Long): Boolean {
        // Five minutes is 300000 ms: after a notice at 1000000, a user-initiated call at 1200000
        // returns false, while one at 1400000 may notify again. Calls that are not user-initiated
        // ignore this window. Since lastShownTime starts at 0, the first call is not blocked for
        // any clock value past five minutes.
        val userClickedRecently = nowMillis - lastShownTime < 1000 * 60 * 5

        if (userInitiated && userClickedRecently) {
            return false
        }
        val handler = AutoClickerManager(context, UserPlayHandler())
        // The clicker list and the scan run in the background (at most every 2 h and 30 min);
        // what they find is shown from the next call on.
        GlobalScope.launch(Dispatchers.IO) { AutoClickerManager(context.applicationContext, UserPlayHandler()).fetchAndCheck() }
        // The second hash outranks the first: if both are set, the level is the blocking one.
        val level = when {
            handler.secondClickerHash.isNotEmpty() -> AUTO_CLICKER_LEVEL_NOTIFY_BLOCK
            handler.firstClickerHash.isNotEmpty() -> AUTO_CLICKER_LEVEL_LOG_ONLY
            else -> AUTO_CLICKER_LEVEL_IGNORE
        }

        // Notifying needs both a current clicker hash and a level above ignore; only then is
        // lastShownTime moved to nowMillis.
        val notified = if (handler.currentClickerHash.isNotEmpty() && level > AUTO_CLICKER_LEVEL_IGNORE) {
            handler.configuration.notifyPid(handler.context, handler.currentClickerHash, level)
            true
        } else {
            false
        }

        if (notified) {
            lastShownTime = nowMillis
            return true
        }
        return false
    }
}
