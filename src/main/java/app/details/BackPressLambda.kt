/*
 * Callable that sends a back press to the Activity hosting the button.
 */
package app.details

import android.app.Activity
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton

class BackPressLambda(private val button: GameDetailsButton) : () -> Unit {
    override fun invoke() {
        // Any exception from back handling is swallowed.
        try {
            (button.context as? Activity)?.onBackPressed()
        } catch (e: Exception) {}
    }
}
