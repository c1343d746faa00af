package app.network.loyalty

import android.content.Context
import com.brinetia.telvolio.user.User
import okhttp3.ResponseBody

class MarsLambda(private val context: Context,private val result: Int) {

    suspend operator fun invoke(): ResponseBody?{
        // The bid is read on each invoke, so it follows the user current at call time.
        val bid = User.getBid(context)
        return LoyaltyRepository.getCachedValue().putMarsResult(bid,result)
    }
}
