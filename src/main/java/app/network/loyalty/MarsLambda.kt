/*
 * Defers a mars result put: each invoke creates a bid from the context, then sends it with the
 * result.
 */
package app.network.loyalty

import android.content.Context
import com.brinetia.telvolio.user.User
import okhttp3.ResponseBody

class MarsLambda(private val context: Context,private val result: Int) : ApiLambda {

    override suspend fun invoke(): ResponseBody?{
        val bid = User.createBidId(context)
        return LoyaltyRepository.cachedValue.putMarsResult(bid,result)
    }
}
