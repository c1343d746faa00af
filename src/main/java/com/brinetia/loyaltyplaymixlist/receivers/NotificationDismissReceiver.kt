/*
 * Only an intent that carries the analytics bundle is logged; a dismissal without it is ignored.
 */
package com.brinetia.loyaltyplaymixlist.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.logEvent

/**
 * Logs that a game notification was swiped away, with the notification's analytics bundle.
 */
class NotificationDismissReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    intent.getBundleExtra("analytics_bundle")?.also {
      logEvent(context, "BRINETIA_PUSH_DISMISSED", it)
    }
  }
}
