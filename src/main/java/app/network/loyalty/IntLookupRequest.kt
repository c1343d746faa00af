package app.network.loyalty

import okhttp3.ResponseBody

internal class IntLookupRequest(private val rank: Int) : suspend () -> ResponseBody? {
    /**
     * Uses cachedValue current at invoke time and passes rank unchanged.
     */
    override suspend fun invoke() = LoyaltyRepository.cachedValue.getUserProfile(rank)
}
