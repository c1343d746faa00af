/*
 * Defers an impressions post: invoke sends the stored JSON object through
 * cachedValue.postImpressions.
 */
package app.network.loyalty

import okhttp3.ResponseBody
import org.json.JSONObject

class ImpressionsLambda(private val imp:JSONObject) : ApiLambda {

    override suspend fun invoke(): ResponseBody?{
        return LoyaltyRepository.cachedValue.postImpressions(imp)
    }
}
