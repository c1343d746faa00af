/*
 * Posts notification 14000 to help the user grant usage access. Its title and message carry the
 * host app name, and its extras are tagged TYPE "usage_access_help". It is posted only below
 * Android 10. openAndDismiss hands off to the base class only after usage access is granted, and
 * logs that acceptance.
 */
package com.brinetia.telvolio.services

import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.util.logEvent
import app.prefs.SpanFormatter
import app.notifications.GameNotificationService
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.managers.PermissionsManager

class UsageAccessService : GameNotificationService(
    notificationId = 14000
) {
    override fun openAndDismiss() {
        val hasAccess = PermissionsManager.hasUsageAccess(this)
        // If access is still missing, nothing happens and the notification remains.
        if (hasAccess) {
            logEvent(this, "USAGE_ACCESS_ACCEPTED")

            super.openAndDismiss()
        }
    }

    fun showUsageAccessHelpNotification() {
        // The check uses >= Q, the mirror of OverlayService's <= Q test. So on Android 10 exactly
        // (SDK 29) neither help notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only shown below Android 10
            return
        }

        val title = SpanFormatter.fillPlaceholder(
            getString(R.string.telvolio_usage_notification_title),
            TelvoLio.getHostAppName(this)
        )
        val message = SpanFormatter.fillPlaceholder(
            getString(R.string.telvolio_usage_notification_message),
            TelvoLio.getHostAppName(this)
        )
        val extras = Bundle().apply {
            putString("TYPE", "usage_access_help")
        }

        showNotification(title, message, extras)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on each start command, before the base class processes the intent.
        showUsageAccessHelpNotification()

        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }
}
