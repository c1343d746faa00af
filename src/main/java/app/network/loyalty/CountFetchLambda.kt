/*
 * Calls api.getUserBadges with LoyaltyRepository.statusCode as read at invocation time.
 */
package app.network.loyalty

class CountFetchLambda : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.getUserBadges(LoyaltyRepository.statusCode)
}
