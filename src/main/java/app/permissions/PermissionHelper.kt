package app.permissions

import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings
import app.prefs.ErrorInfo
import app.util.logEvent
import app.telvolio.launch.TelvoLioBaseActivity
import app.base2.ErrorDialog
import app.loyalty.support.ErrorCodes
import app.notifications.GameNotificationService
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.services.OverlayService
import com.brinetia.telvolio.services.UsageAccessService
import com.brinetia.loyaltyplaymixlist.data.Game

/**
 * Opens the system settings for the overlay and usage access permissions.
 */
internal object PermissionHelper {

    /**
     * Only one OverlayOpListener watches at a time, and this flag counts its callbacks.
     */
    private var overlayHandled = false
    private var overlayListener: OverlayOpListener? = null

    /**
     * The error string resource is formatted with the host app name as its argument.
     */
    private fun Activity.showErrorDialog(errorInfo: ErrorInfo) {
        ErrorDialog(
            this,
            errorInfo.errorDomain,
            getString(errorInfo.code).format(TelvoLio.getHostAppName(this)),
            errorInfo.subCode
        )
    }

    fun requestUsageAccess(activity: Activity, game: Game) {
        val usageAccessServiceIntent = Intent(activity, UsageAccessService::class.java)
        if (activity is GameDetails) {
            usageAccessServiceIntent.putExtra("game", game)
        }
        // Only a GameDetails screen hands the game on to the service
        activity.startService(usageAccessServiceIntent)

        // The service has already been started at this point, so it stays started even if no
        // settings screen can be opened.
        try {
            activity.startActivity(
                // From API 29 the settings page is opened for this package
                if (SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent(
                        Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                } else {
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                }
            )
        } catch (exception: SecurityException) {
            // Logged with the huawei flag set
            activity.showErrorDialog(ErrorCodes.usageError)
            val parameters = Bundle()
            parameters.putString("error", exception.message)
            parameters.putBoolean("huawei", true)
            activity.logEvent("USAGE_ACCESS_OPEN_ERROR", parameters)
        } catch (exception: ActivityNotFoundException) {
            activity.showErrorDialog(ErrorCodes.usageErrorAlt)
            val parameters = Bundle()
            parameters.putString("error", exception.message)
            activity.logEvent("USAGE_ACCESS_OPEN_ERROR", parameters)
        }
        // The slide transition is applied even when the settings screen failed to open.
        activity.overridePendingTransition(
            R.anim.telvolio_right_slide_in, R.anim.telvolio_left_slide_out
        )
    }

    class OverlayOpListener(private val activity: Activity, private val game: Game) :
        AppOpsManager.OnOpChangedListener {
        override fun onOpChanged(op: String?, packageName: String?) {
            // The listener is registered with a null package, so changes for every app arrive here
            // and those for other packages are ignored.
            if (packageName == activity.packageName) {
                if (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW == op) {
                    // Starting from false, the first change sets true and goes on, the second sets
                    // false and returns, and the third goes on again.
                    overlayHandled = !overlayHandled
                    // Only every second callback goes on
                    if (!overlayHandled) {
                        return
                    }

                    if (activity is TelvoLioBaseActivity) {
                        if (activity.isResumed) {
                            // Nothing more to do while the base activity is resumed
                            return
                        }
                    }

                    // The grant is handled, so the listener stops watching and lets the activity go
                    (activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).stopWatchingMode(this)
                    overlayListener = null
                    // Close the service and show the notification
                    activity.stopService(Intent(activity, OverlayService::class.java))
                    // These steps run only when the activity is not a resumed
                    // TelvoLioBaseActivity.
                    activity.logEvent("OVERLAY_ACCEPTED")
                    GameNotificationService.launch(activity, game)
                    activity.overridePendingTransition(
                        R.anim.telvolio_right_slide_in, R.anim.telvolio_left_slide_out
                    )
                }
            }
        }

    }

    fun requestOverlayPermission(activity: Activity, game: Game) {
        if (SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to request below API 23
            return
        }
        val overlayServiceIntent = Intent(activity, OverlayService::class.java)
        if (activity is GameDetails) {
            overlayServiceIntent.putExtra("game", game)
        }

        // Only a GameDetails screen hands the game on to the service
        activity.startService(overlayServiceIntent)
        if (SDK_INT == Build.VERSION_CODES.O || SDK_INT == Build.VERSION_CODES.O_MR1) {
            // On API 26 and 27 the overlay grant is also watched through app ops
            val appOpsManager = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // A new request replaces the earlier listener, whose count starts again
            overlayListener?.let { appOpsManager.stopWatchingMode(it) }
            overlayHandled = false
            overlayListener = OverlayOpListener(activity, game)
            appOpsManager.startWatchingMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                null,
                overlayListener
            )
        }
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            // Unlike usage access, the transition here runs only when the settings screen opened.
            activity.overridePendingTransition(
                R.anim.telvolio_right_slide_in, R.anim.telvolio_left_slide_out
            )
        } catch (exception: ActivityNotFoundException) {
            // This is logged under its own event name, without the huawei flag used for usage
            // access.
            activity.showErrorDialog(ErrorCodes.overlayPermissionsError)
            val parameters = Bundle()
            parameters.putString("error", exception.message)
            activity.logEvent("OVERLAY_OPEN_ERROR", parameters)
        }
    }

}
