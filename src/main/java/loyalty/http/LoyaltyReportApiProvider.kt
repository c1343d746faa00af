package loyalty.http

import app.timetracking.TimeTrackingService

/**
 * The play-time reporting API.
 */
class LoyaltyReportApiProvider : ApiProvider<TimeTrackingService>(TimeTrackingService::class.java)
