/*
 * Builds InstalledApp records from the package manager and the usage stats, looks games up by
 * package, and uploads the result. The report runs filterNonSystemApps, then mergeUsageStats,
 * which changes those same records in place, then puts each record into a JSON object keyed by
 * package name. A null scan result ends the report before any usage query or upload.
 */
package app.installs

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.timetracking.models.InstalledApp
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The apps on the device that the SDK reports and checks games against.
 */
object InstalledAppsScanner {

    /**
     * The installed apps that are not system apps, with their install time; null when the package
     * manager can't be read.
     */
    fun filterNonSystemApps(context: Context): List<InstalledApp>? = try {
        // Flags 0 ask for no extra package data; a package whose applicationInfo is null falls
        // back to FLAG_SYSTEM and is dropped as a system app.
        context.packageManager.getInstalledPackages(0)
            .filter { (it.applicationInfo?.flags ?: ApplicationInfo.FLAG_SYSTEM) and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { InstalledApp(it.packageName).apply { setWhenInstalled(it.firstInstallTime) } }
    } catch (e: RuntimeException) {
        null
    }

    fun findInstalledApp(name: String, installedApps: List<InstalledApp>): InstalledApp? =
        installedApps.firstOrNull { it.name == name }

    /**
     * Fills the usage of every app in both lists from the usage stats: last use, and the time in
     * the foreground over the last 1, 7 and 30 days.
     */
    fun mergeUsageStats(apps: List<InstalledApp>, installedApps: List<InstalledApp>, context: Context) {
        // Without the usage stats service nothing is filled, and the records keep the values they
        // had.
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
        val now = System.currentTimeMillis()
        // All three windows end at the same instant, and each result map is keyed by package name,
        // so the lookups below use the app's name.
        fun foregroundTimes(days: Long) = usageStatsManager
            .queryAndAggregateUsageStats(now - TimeUnit.DAYS.toMillis(days), now)
        val day = foregroundTimes(1)
        val week = foregroundTimes(7)
        val month = foregroundTimes(30)
        // The plus builds a new list of the same objects, so records in both callers' lists are
        // updated; an app missing from a window keeps its old value for that field.
        for (app in apps + installedApps) {
            // Last use comes only from the 30-day window.
            month[app.name]?.let { app.setLastUsed(it.lastTimeUsed) }
            day[app.name]?.let { app.setDayOne(it.totalTimeInForeground) }
            week[app.name]?.let { app.setDaySeven(it.totalTimeInForeground) }
            month[app.name]?.let { app.setDayThirty(it.totalTimeInForeground) }
        }
    }

    fun hasInstalledGame(context: Context, game: Game): Boolean = try {
        context.packageManager.getPackageInfo(game.packageNumber, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Whether the package installer has a session under way for the package.
     */
    fun hasPendingSession(context: Context, packageName: String): Boolean =
        context.packageManager.packageInstaller.allSessions.any { it.appPackageName == packageName }

    /**
     * Sends the installed apps, with their usage, to the play-time servers.
     */
    suspend fun reportInstalledApps(context: Context) {
        val apps = filterNonSystemApps(context) ?: return
        mergeUsageStats(apps, emptyList(), context)
        val json = JSONObject()
        apps.forEach { json.put(it.name, it.toJson()) }
        GameHolderRegistry.timePlay?.sendInstalledApps(context, json.toString(), 0L)
    }
}
