/*
 * Calls api.getValid with the stored userId on each invocation.
 */
package app.network.loyalty

class KeyFetchLambda(private val userId: String) : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.getValid(userId)
}
