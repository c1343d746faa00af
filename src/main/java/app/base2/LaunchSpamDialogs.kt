/*
 * Holds a shared Handler and a nullable Runnable as JVM static fields, and shows a one-button
 * launch spam dialog built from title, message and OK string resources.
 */
package app.base2

import android.content.Context
import android.os.Handler
import com.brinetia.telvolio.R

/**
 * Shows the launch spam dialog.
 */
object LaunchSpamDialogs {

    @JvmField
    var attemptResetRunnable: Runnable? = null

    @JvmField
    val handler = Handler()

    fun showLaunchSpamDialog(context: Context) {
        val launchSpamDialog = GenericDialog(
            context,
            "LAUNCH_SPAM",
            R.string.telvolio_launch_spam_dialog_title,
            R.string.telvolio_launch_spam_dialog_message,
            R.string.telvolio_generic_ok
        )
        launchSpamDialog.show()
    }
}
