/*
 * Registers one high-importance channel per call on API 26 and later, and does nothing below that.
 */
package com.brinetia.loyaltyplaymixlist.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Prepares the channel that the SDK's game notifications are posted on.
 */
class NotificationSender {
    /**
     * The channel's name is also its id. Channels exist from API 26 only.
     */
    fun createChannel(context: Context, channelName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Re-creating an existing id leaves its importance as first set; the system updates
            // only the name and description.
            manager.createNotificationChannel(NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH))
        }
    }
}
