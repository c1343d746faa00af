/*
 * Every assignment to session clears all cookies of ParamsInterceptor's manager when it is a
 * java.net.CookieManager; otherwise the new Session is only stored.
 */
package app.sdk.core.network

import app.network.route.ParamsInterceptor
import java.net.CookieManager

/**
 * The login session that every API client of the SDK shares: its cookies live in the cookie
 * manager of ParamsInterceptor, and starting a new session clears them.
 */
object ApiConfig {
    val tokenStore = TokenStore()

    class TokenStore {
        inner class Session

        var session = Session()
            set(value) {
                field = value
                (ParamsInterceptor.cookieManager.value as? CookieManager)?.cookieStore?.removeAll()
            }
    }
}
