package app.network.loyalty

import okhttp3.ResponseBody

internal class IntLookupRequest(private val timezone: Int) : suspend () -> ResponseBody? {
    /**
     * Uses cachedValue current at invoke time and passes timezone unchanged.
     */
    override suspend fun invoke() = LoyaltyRepository.cachedValue.getUserProfile(timezone)
}
