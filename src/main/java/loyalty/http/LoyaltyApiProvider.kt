package loyalty.http

import app.network.loyalty.ApiService

/**
 * The loyalty API: login, games, clicks, rewards.
 */
class LoyaltyApiProvider : ApiProvider<ApiService>(ApiService::class.java)
