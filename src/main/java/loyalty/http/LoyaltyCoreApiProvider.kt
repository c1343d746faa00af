package loyalty.http

import app.fraud.api.FraudService

/**
 * The fraud checks' API.
 */
class LoyaltyCoreApiProvider : ApiProvider<FraudService>(FraudService::class.java)
