/*
 * On a notification tap, starts the Intent carried in EXTRA_INTENT and logs an analytics event
 * with the "analytics_bundle" extra; either step is skipped when its extra is missing.
 */
package com.brinetia.loyaltyplaymixlist.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.logEvent

class NotificationClickReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.also {
      context.startActivity(it)
    }
    intent.getBundleExtra("analytics_bundle")?.also {
      logEvent(context, "BRINETIA_PUSH_OPENED", it)
    }
  }
}
