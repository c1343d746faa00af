/*
 * Launches games and finds the foreground app. launchGame records the launch in PrefsStore and
 * starts tracking through the TimePlay in GameHolderRegistry. It then tries the installed app, an
 * app link and the market intent in turn, stopping at the first that starts. stopGameTracking goes
 * through the same holder with false.
 */
package app.installs

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import app.game.Game2
import app.prefs.PrefsStore
import java.util.Calendar

object GameLauncher {
    @JvmField val instance: GameLauncher = this


    /**
     * Does nothing when the registry holds no TimePlay.
     */
    fun stopGameTracking(context: Context, gamePid: String) {
        GameHolderRegistry.value?.trackGameSession(
            context,
            false,
            gamePid
        )
    }

    fun launchGame(context: Context, game: Game2) {
        val packageName = game.packageNumber
        val prefs = PrefsStore.instance
        // The launch is recorded before any start attempt, so these prefs are set even when no
        // activity can be started.
        prefs.putString(context, "last_launched_game", packageName)
        val currentTime: Long = Calendar.getInstance().getTimeInMillis()
        prefs.putLong(context, "last_launched_time", currentTime)
        prefs.putBoolean(context, "game_launched_$packageName", true)
        GameHolderRegistry.value?.trackGameSession(
            context,
            true,
            game.packageNumber
        )
        val pm = context.packageManager

        // A NameNotFoundException or a null PackageManager counts as not installed.
        var gameInstalled: Boolean
        try {
            if (pm != null) {
                pm.getPackageInfo(packageName, 0)
                gameInstalled = true
            } else {
                gameInstalled = false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            gameInstalled = false
        }

        if (gameInstalled) {
            val launchIntent: Intent? =
                context.packageManager.getLaunchIntentForPackage(game.packageNumber)
            // With no launch intent the method still returns below, so it skips the app link and
            // the market.
            if (launchIntent != null) {
                // NEW_TASK is needed when context is not an Activity; assigning flags replaces any
                // the intent already had.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(launchIntent)
            }
            return
        }

        // play with deeplink
        if (game.appLink.length > 0) {
            //is an appLink
            val intent: Intent =
                Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(game.appLink))
            // When no activity handles the link, the exception is swallowed and control falls
            // through to the market intent.
            try {
                context.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
            }
        }

        // play app available on market
        try {
            // Last resort; a missing store activity is ignored, so the method may start nothing at
            // all.
            context.startActivity(game.marketIntent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun getForegroundPackage(context: Context): String {
        // Stays empty if no foreground event or process name is found.
        var currentApp = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val usm =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?
            val time = System.currentTimeMillis()
            // The window is the last hour: 1000 * 3600 = 3,600,000 ms before now.
            val usageEvents: UsageEvents = usm!!.queryEvents(time - 1000 * 3600, time)
            val event: UsageEvents.Event = UsageEvents.Event()
            // Events are read in order and each MOVE_TO_FOREGROUND overwrites currentApp, so the
            // last one in the window wins.
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.packageName
                }
            }
        } else {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val tasks = am!!.runningAppProcesses

            // The first running process is taken as the foreground one.
            if ((tasks != null) && (tasks.get(0) != null)) {
                val foreground = tasks.get(0)
                if (foreground.processName != null) {
                    currentApp = tasks.get(0).processName
                }
            }
        }
        return currentApp
    }
}
