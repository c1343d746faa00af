/*
 * Fixed ErrorInfo values, each pairing a category label, a message string resource and a numeric
 * code.
 */
package app.loyalty.support

import app.prefs.ErrorInfo
import com.brinetia.telvolio.R

object ErrorCodes {
    val networkError = ErrorInfo("Network", R.string.telvolio_error_network_body, 1401)
    val clickError =  ErrorInfo("Click", R.string.telvolio_game_not_available,1420)
    val usageError = ErrorInfo("Usage",R.string.telvolio_usage_error, 1430)
    /**
     * Same label and message as usageError, so only the code, 1431 versus 1430, tells the two
     * apart.
     */
    val usageErrorAlt = ErrorInfo("Usage",R.string.telvolio_usage_error, 1431)
    val overlayPermissionsError = ErrorInfo("Overlay Permissions",R.string.telvolio_overlay_permissions_error, 1470)
    val autoClickerStrikeOneError = ErrorInfo("AutoClicker", R.string.telvolio_clicker_strike_one_error, 1480)
    /**
     * Shares its label with the strike-one entry but has its own message and the next code.
     */
    val autoClickerStrikeTwoError = ErrorInfo("AutoClicker", R.string.telvolio_clicker_strike_two_error, 1481)
}
