/*
 * Wraps a call to getClickerCheck on api.cachedValue as a suspend function that yields the
 * response body.
 */
package app.fraud.api

import com.brinetia.fraud.io.FraudApi
import okhttp3.ResponseBody

class FraudCallLambda(
        val api: FraudApi
) : suspend () -> ResponseBody? {

    override suspend fun invoke() : ResponseBody? {
        return api.cachedValue.getClickerCheck()
    }

}
