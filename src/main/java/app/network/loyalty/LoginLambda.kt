/*
 * Defers a login post: invoke passes hostUserId and labt to cachedValue.postLogin.
 */
package app.network.loyalty

import okhttp3.ResponseBody

class LoginLambda(private val hostUserId:String,private val labt:Int) : ApiLambda {

    override suspend fun invoke(): ResponseBody?{
        return LoyaltyRepository.cachedValue.postLogin(hostUserId,labt)
    }
}
