/*
 * Wraps a RequestRouter by delegation and exposes the delegated router's cachedValue as the
 * TimeTrackingService.
 */
package com.brinetia.timetracking.io

import app.network.route.RequestRouter
import app.timetracking.TimeTrackingService

class TimeTrackingApi(configuration: RequestRouter<TimeTrackingService>) :
    RequestRouter<TimeTrackingService> by configuration {
    fun service(): TimeTrackingService = cachedValue
}
