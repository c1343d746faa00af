/*
 * Holds usage data for one app, keyed by name, and serializes it to JSON under short keys. Numeric
 * fields start at -1, or 0 for timestamp, to mean unset. toJson writes only positive numbers and
 * an oid that is neither null nor empty. copyFrom overwrites every numeric field from another
 * instance.
 */
package com.brinetia.timetracking.models

import org.json.JSONException
import org.json.JSONObject

class InstalledApp {
    var name: String
        private set
    private var whenInstalled: Long = -1
    private var oid: String? = null
    private var dayOne: Long = -1
    private var daySeven: Long = -1
    private var dayThirty: Long = -1
    private var launchCount = -1
    private var lastUsed: Long = -1
    private var timestamp: Long = 0

    /**
     * Sets oid to empty, so toJson omits it, and stamps timestamp with the current time.
     */
    internal constructor(name: String) {
        this.name = name
        this.oid = ""
        this.timestamp = System.currentTimeMillis()
    }

    /**
     * Leaves timestamp at 0, so stamp is omitted unless copyFrom brings one in.
     */
    internal constructor(name: String, oid: String?) {
        this.name = name
        this.oid = oid
    }

    fun setDaySeven(daySeven: Long) {
        this.daySeven = daySeven
    }

    fun setDayThirty(dayThirty: Long) {
        this.dayThirty = dayThirty
    }

    fun setLastUsed(lastUsed: Long) {
        this.lastUsed = lastUsed
    }

    fun setWhenInstalled(whenInstalled: Long) {
        this.whenInstalled = whenInstalled
    }

    fun setDayOne(dayOne: Long) {
        this.dayOne = dayOne
    }

    // Only values that have been set are written; returns null if serialization fails
    fun toJson(): JSONObject? {
        var json: JSONObject? = null
        try {
            json = JSONObject()
            // Unset markers and zeros are both skipped, so a launch count of 0 is never written.
            if (launchCount > 0) {
                json.put("lc", launchCount)
            }
            if (lastUsed > 0) {
                json.put("lu", lastUsed)
            }
            if (whenInstalled > 0) {
                // The install time is written under the key fp.
                json.put("fp", whenInstalled)
            }
            if (oid != null && oid != "") {
                json.put("oid", oid)
            }
            if (dayOne > 0) {
                json.put("d1", dayOne)
            }
            if (daySeven > 0) {
                json.put("d7", daySeven)
            }
            if (dayThirty > 0) {
                json.put("d30", dayThirty)
            }
            if (timestamp > 0) {
                json.put("stamp", timestamp)
            }
        } catch (e: JSONException) {
            return null
        }
        return json
    }

    fun setLaunchCount(launchCount: Int) {
        this.launchCount = launchCount
    }

    /**
     * Keeps this instance's name and oid and returns this, so a call can be chained.
     */
    fun copyFrom(installedApp: InstalledApp): InstalledApp {
        dayOne = installedApp.dayOne
        daySeven = installedApp.daySeven
        dayThirty = installedApp.dayThirty
        timestamp = installedApp.timestamp
        launchCount = installedApp.launchCount
        lastUsed = installedApp.lastUsed
        whenInstalled = installedApp.whenInstalled
        return this
    }

    companion object
}
