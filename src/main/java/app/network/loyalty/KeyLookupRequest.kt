/*
 * Defers getGxpHistory(key) on the repository's cachedValue until the request is invoked.
 */
package app.network.loyalty

import okhttp3.ResponseBody

internal class KeyLookupRequest(private val key: String) : suspend () -> ResponseBody? {
    override suspend fun invoke() = LoyaltyRepository.cachedValue.getGxpHistory(key)
}
