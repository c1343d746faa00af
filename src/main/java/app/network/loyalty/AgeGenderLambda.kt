/*
 * Defers an age and gender post: invoke passes the stored birthday and gender to
 * cachedValue.postAgeGender.
 */
package app.network.loyalty

import okhttp3.ResponseBody
import org.json.JSONObject

class AgeGenderLambda(private val birthday:JSONObject,private val gender:Int) : ApiLambda {

    override suspend fun invoke(): ResponseBody?{
        return LoyaltyRepository.cachedValue.postAgeGender(birthday,gender)
    }
}
