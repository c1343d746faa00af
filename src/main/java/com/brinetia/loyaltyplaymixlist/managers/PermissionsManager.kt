/*
 * Reads both permissions from the system on every call and caches nothing, so changes made in
 * settings show at once.
 */
package com.brinetia.loyaltyplaymixlist.managers

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * The two permissions that play-time tracking needs: drawing over other apps and usage access.
 */
object PermissionsManager {

    /**
     * Before API 23 the overlay permission is granted at install, so it counts as held.
     */
    fun hasDisplayOverlay(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED passes; MODE_DEFAULT and every other mode count as missing.
        @Suppress("DEPRECATION")
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    /**
     * Whether either permission is still missing, so the user must be asked.
     */
    fun shouldRequestPermissions(context: Context): Boolean = !hasDisplayOverlay(context) || !hasUsageAccess(context)
}
