/*
 * Holds two private event-name string constants in the interface's companion object, each equal to
 * its name.
 */
package com.brinetia.loyaltyplaymixlist.analytics

interface AnalyticsEvents {

    companion object{
        private val TIME_SERVICE_TIME_TRACK_FAIL_NOTIFICATION =
            "TIME_SERVICE_TIME_TRACK_FAIL_NOTIFICATION"
        private val TIME_SERVICE_IDLE_NOTIFICATION =
            "TIME_SERVICE_IDLE_NOTIFICATION"
    }
}
