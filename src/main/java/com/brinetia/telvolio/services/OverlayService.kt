/*
 * Posts notification 14001 to help the user grant the draw-over-apps permission. Its title and
 * message carry the host app name, and its extras are tagged TYPE "overlay_help". It is posted
 * only above Android 10. openAndDismiss hands off to the base class only once overlay permission
 * is granted, and logs that acceptance.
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

class OverlayService : GameNotificationService(
    notificationId = 14001
) {
    override fun openAndDismiss() {
        // Without the permission the call does nothing, so the notification stays in place.
        if (PermissionsManager.hasDisplayOverlay(this)) {
            logEvent(this, "OVERLAY_ACCEPTED")

            super.openAndDismiss()
        }
    }

    fun showOverlayHelpNotification() {
        // The check uses <= Q, so Android 10 itself also returns here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Only shown above Android 10
            return
        }

        val title = SpanFormatter.fillPlaceholder(
            getString(R.string.telvolio_overlay_notification_title),
            TelvoLio.getHostAppName(this)
        )
        val message = SpanFormatter.fillPlaceholder(
            getString(R.string.telvolio_overlay_notification_message),
            TelvoLio.getHostAppName(this)
        )
        val extras = Bundle().apply {
            putString("TYPE", "overlay_help")
        }

        showNotification(title, message, extras)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is posted on every start command, before the base class handles the
        // intent.
        showOverlayHelpNotification()

        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }
}
