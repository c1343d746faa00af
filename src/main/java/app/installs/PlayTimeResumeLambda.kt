/*
 * Suspending entry that only delegates to InstalledAppsScanner.reportInstalledApps for the given
 * context.
 */
package app.installs

import android.content.Context

suspend fun playTimeResume(context: Context) {
    InstalledAppsScanner.reportInstalledApps(context)
}
