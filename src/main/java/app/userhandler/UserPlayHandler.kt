package app.userhandler

import android.content.Context
import app.autoclicker.dialog.AutoClickerDialog
import app.base2.AutoClickerDialogContent
import app.user.UserStore
import autoclicker.AutoClickerConfig
import com.brinetia.telvolio.user.User
import user.profile.UserProfileUpdater

class UserPlayHandler : AutoClickerConfig<User> {

    val provider = UserProfileUpdater.instance
    override val pid: String
        get() = "VALIDATOR_KEY_PLACEHOLDER"

    /**
     * An empty string means there is nothing to report, so no dialog opens. Any non-empty value
     * shows the dialog whatever status is.
     */
    override fun notifyPid(context: Context, pid: String, status: Int) {
        if (pid.isEmpty()) return
        AutoClickerDialog(context, AutoClickerDialogContent(context)).show()
    }

    override val userProvider: UserStore<User> get() {
        return provider
    }
}
