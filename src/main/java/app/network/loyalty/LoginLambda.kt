package app.network.loyalty

import okhttp3.ResponseBody

class LoginLambda(private val hostUserId:String,private val labt:Int){

    suspend operator fun invoke(): ResponseBody?{
        // The service is looked up per call, not at construction.
        return LoyaltyRepository.getCachedValue().postLogin(hostUserId,labt)
    }
}
