package app.network.loyalty

/**
 * Forwards minDelay to getLedger as given, with no range check.
 */
class DelayFetchLambda(private val minDelay: Long) : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.getLedger(start = minDelay)
}
