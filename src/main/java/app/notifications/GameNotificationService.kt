/*
 * Opens a game's details screen or the main screen, then cancels this service's notification and
 * stops the service. init registers openAndDismiss as the PeriodicService callback. onStartCommand
 * is the only place that sets game; while game is null, openAndDismiss opens MainActivity with the
 * mixlist shown first. showNotification posts a high-priority notification under notificationId,
 * and its click and dismiss events go to broadcast receivers that carry the analytics bundle. The
 * GameLauncher companion makes the same choice between a game and the mixlist from any Context,
 * without a service.
 */
package app.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import app.base.service.PeriodicService
import app.util.logEvent
import com.brinetia.telvolio.R
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.main.MainActivity
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.receivers.NotificationClickReceiver
import com.brinetia.loyaltyplaymixlist.receivers.NotificationDismissReceiver
import com.brinetia.loyaltyplaymixlist.utils.NotificationSender

open class GameNotificationService(val notificationId: Int) : PeriodicService() {

    /**
     * Null when no start command has arrived yet, when the intent had no "game" extra, or when
     * that extra was not a Game.
     */
    protected var game: Game? = null

    init {
        this.period = 500L
        // Each callback invocation runs openAndDismiss, which ends by calling stopSelf.
        this.setCallback {
            openAndDismiss()
        }
    }

    open fun openAndDismiss() {
        val applicationContext = applicationContext

        // If the game is null, just open the mixlist
        if (game != null) {
            // The !! is needed because game is a mutable property, so the null check above does
            // not smart-cast it. FLAG_ACTIVITY_NEW_TASK is required when a non-activity context
            // such as a service starts an activity.
            GameDetails.start(
                applicationContext,
                game!!,
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        } else {
            applicationContext.startActivity(
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("show_mixlist_first", true)
            )
        }

        // Dismiss the notification from the notification manager
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same notificationId that showNotification passed to notify, so only this
        // service's notification is removed.
        manager.cancel(notificationId)

        // Stop the service
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The safe cast gives null instead of throwing. A START_STICKY restart delivers a null
        // intent, so game becomes null and the mixlist fallback applies.
        game = intent?.getSerializableExtra("game") as? Game
        return START_STICKY
    }

    fun showNotification(title: String, text: String, bundle: Bundle)  {
        // If there is no application context, nothing is logged or shown.
        val applicationContext = applicationContext ?: return
        val icon = applicationContext.packageManager.getApplicationIcon(applicationContext.applicationInfo)
        val notificationSender = NotificationSender()
        val channelName = getString(R.string.telvolio_channel)
        val largeIcon = icon.toBitmap()

        // Create a proof of push notification received event
        logEvent(this, "PUSH_RECEIVED_EVENT", bundle)

        // Create the notification related classes
        notificationSender.createChannel(this, channelName)
        // channelName is passed as the channel id. With auto-cancel off, tapping the notification
        // does not remove it, and only an explicit cancel such as the one in openAndDismiss does.
        val builder =
            NotificationCompat.Builder(this, channelName)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))

        // Set large icon
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        // Set broadcast receivers
        val onClickIntent = Intent(this, NotificationClickReceiver::class.java)
        val onDismissIntent = Intent(this, NotificationDismissReceiver::class.java)
        // The click and dismiss intents carry the same analytics bundle, so both receivers report
        // the same event data.
        onClickIntent.putExtra("analytics_bundle", bundle)
        onDismissIntent.putExtra("analytics_bundle", bundle)
        // Both PendingIntents use notificationId as their request code. They target different
        // receiver classes, so they do not collide, and FLAG_UPDATE_CURRENT replaces the extras
        // with the latest bundle.
        builder.setContentIntent(
            PendingIntent.getBroadcast(
                this,
                notificationId,
                onClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.setDeleteIntent(
            PendingIntent.getBroadcast(
                this,
                notificationId,
                onDismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        // Show the notification
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling notify again with the same notificationId replaces the earlier notification
        // instead of adding a second one.
        manager.notify(notificationId, builder.build())
    }

    companion object GameLauncher {
        /**
         * Uses the same game-or-mixlist choice as openAndDismiss, but it neither cancels a
         * notification nor stops a service.
         */
        fun launch(context: Context, game: Game?) {
            if (game != null) {
                GameDetails.start(
                    context,
                    game,
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                )
            } else {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("show_mixlist_first", true)
                )
            }
        }
    }
}
