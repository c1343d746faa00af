/*
 * Gates click handlers through one map shared by every listener, keyed by the simple class name of
 * the clicked view's context; resetActivity reopens the gate for that name.
 */
package app.prefs

import android.app.Activity
import android.view.View

// Lets a click through only once per activity class until that activity is reset.
class OneTimeClickListener(private val onOneTimeClick: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        val activityName = v.context.javaClass.simpleName
        // A missing entry and a false entry both let the click through; the entry then turns true,
        // so later clicks in any context of that class are dropped.
        if (!shownActivities.containsKey(activityName) || shownActivities[activityName] == false) {
            shownActivities[activityName] = true
            onOneTimeClick(v)
        }
    }

    companion object Registry {
        private var shownActivities = mutableMapOf<String, Boolean>()

        @JvmStatic
        fun resetActivity(activity: Activity) {
            val activityName = activity.javaClass.simpleName
            // Stores false instead of removing the entry, which the check treats the same as
            // absent.
            shownActivities[activityName] = false
        }
    }
}
