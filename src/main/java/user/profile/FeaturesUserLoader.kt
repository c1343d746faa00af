/*
 * Fetches the user profile through LoyaltyRepository on the IO dispatcher and applies the returned
 * features to FeatureManager. It then builds a new User from the response, keeps the caller's
 * syroRenBadge and stores the user through UserProfileUpdater. On failure it constructs an
 * ErrorDialog and returns null.
 */
package user.profile

import android.content.Context
import app.network.route.RouteResult
import app.util.executeRequest
import app.network.loyalty.LoyaltyRepository
import app.base2.ErrorDialog
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.utils.FeatureManager
import com.brinetia.loyaltyplaymixlist.utils.JSONParser
import kotlinx.coroutines.Dispatchers

suspend fun loadUserWithFeatures(context: Context, user: User): User? {
    val statusCode = LoyaltyRepository.statusCode
    val result = LoyaltyRepository.executeRequest(context, Dispatchers.IO) {
        LoyaltyRepository.service.getUserProfile(statusCode)
    }
    return when (result) {
        is RouteResult.Success -> {
            val featuresJson = JSONParser.getJSONObject(result.data, "features")
            FeatureManager.updateFeatures(context, featuresJson)
            // Features are updated before this check, so a response without a user object still
            // changes feature state but returns null and saves nothing.
            val userJson = JSONParser.getJSONObject(result.data, "user") ?: return null
            val updatedUser = User(userJson)
            // The new User is built only from server JSON, so the badge value is copied from the
            // passed-in user to keep it.
            updatedUser.syroRenBadge = user.syroRenBadge
            UserProfileUpdater.saveLocalUser(context, updatedUser)
            updatedUser
        }
        is RouteResult.Failure -> {
            ErrorDialog(context, result.domain, result.message, result.code)
            null
        }
    }
}
