/*
 * Wraps a POST of clickerCode through postClickerCheck on api.cachedValue as a suspend function
 * that yields the response body.
 */
package app.fraud.api

import com.brinetia.fraud.io.FraudApi
import okhttp3.ResponseBody

class FraudSubmitLambda(
        val api: FraudApi,
        val clickerCode: String
) : suspend () -> ResponseBody? {

    override suspend fun invoke() : ResponseBody? {
        return api.cachedValue.postClickerCheck(clickerCode)
    }

}
