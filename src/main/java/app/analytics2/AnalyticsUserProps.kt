/*
 * Supplies user properties to the analytics sink interface. buildBundle reads the locally stored
 * user, plus game and launcher values, into a Bundle, while logEvent does nothing and isEnabled
 * follows ValueCheck.
 */
package app.analytics2

import android.content.Context
import android.os.Bundle
import app.analytics.EventSink
import app.loyalty.support.ValueCheck
import app.telvolio.launch.TelvoLioLauncher
import app.util.logEvent
import com.brinetia.telvolio.user.User
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import user.profile.UserProfileUpdater

class AnalyticsUserProps : EventSink {
    override val sinkName: String = "0.2.17"

    /**
     * Enabled only when ValueCheck.isValid is true.
     */
    override val isEnabled: Boolean
        get() = ValueCheck.isValid()

    override fun logEvent(context: Context, eventName: String, eventParams: Bundle, forceLog: Boolean, tag: String) {
    }

    /**
     * Returns an empty Bundle when there is no local user. Otherwise it fills ten keys from the
     * user, the size of GameManager's more-games list, the launcher A/B group and a generated bid
     * id.
     */
    override fun buildBundle(context: Context): Bundle {
        var newBundle = Bundle()
        val localUser: User? = UserProfileUpdater.getInstance().getLocalUser(context)
        if (localUser != null) {
            try {
                newBundle.putBoolean("TOS", localUser.isTos)
                newBundle.putBoolean("SAGED", localUser.isSaged)
                newBundle.putInt("CREDITS", localUser.credits)
                newBundle.putInt("GAMES_COUNT", GameManager.getInstance().moreGamesList.size)
                newBundle.putInt("TOTAL_INSTALLS", localUser.totalGames)
                newBundle.putLong("TOTAL_TIME", localUser.totalTime)
                newBundle.putLong("TOTAL_UNITS", localUser.totalUnits.toLong())
                newBundle.putInt("GAME_LEVEL", localUser.highestLevel)
                newBundle.putInt("FRONTEND_AB_GROUP", TelvoLioLauncher.getAbGroup(context))
                newBundle.putString("BID", User.createBidId(context))
            } catch (e: Throwable) {
                context.logEvent("FAILED_GET_USER_PROPERTIES")
                // Any throwable part-way through is logged as an event and the partly filled
                // bundle is dropped, so callers get either all keys or none.
                newBundle = Bundle()
            }
        }
        return newBundle
    }
}
