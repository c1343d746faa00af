/*
 * Each invocation calls api.postAcceptTos with true, returning its untyped result.
 */
package app.network.loyalty

class RefreshFetchLambda : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.postAcceptTos(true)
}
