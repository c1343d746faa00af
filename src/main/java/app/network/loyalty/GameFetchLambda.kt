/*
 * Calls api.putClickFail with the wrapped game's packageNumber, networkId and offerId on each
 * invocation, returning its raw result.
 */
package app.network.loyalty

import com.brinetia.loyaltyplaymixlist.data.Game

class GameFetchLambda(private val game: Game) : ApiLambda {
    override suspend fun invoke(): Any? = LoyaltyRepository.api.putClickFail(
        pid = game.packageNumber,
        networkId = game.networkId,
        offerId = game.offerId
    )
}
