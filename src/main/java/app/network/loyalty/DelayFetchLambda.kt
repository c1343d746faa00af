package app.network.loyalty

/**
 * Forwards start to getLedger as given, with no range check.
 */
class DelayFetchLambda(private val start: Long) : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.getLedger(start = start)
}
