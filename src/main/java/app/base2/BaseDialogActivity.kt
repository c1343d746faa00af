/*
 * Base activity for screens shown as dialogs. Each one slides in from the bottom when created and
 * slides back down when it finishes or the back button is pressed. It logs a show event and a
 * tagged event for each button press, with the subclass's dialogType as the tag. Buttons are bound
 * again on every resume, and subclasses can override bindButtons to replace that binding.
 */
package app.base2

import android.os.Bundle
import android.view.View
import app.analytics.AnalyticsHolder
import app.telvolio.launch.TelvoLioBaseActivity
import com.brinetia.telvolio.R

internal abstract class BaseDialogActivity(private val dialogType: String) : TelvoLioBaseActivity() {

    override fun onResume() {
        super.onResume()
        bindButtons()
    }

    open fun bindButtons() {
        // Both lookups are null-safe, so a layout without one of these buttons simply gets no
        // listener for it.
        findViewById<View>(R.id.daily_play_dialog_x_button)?.setOnClickListener {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_X", context = it.context)
            finish()
        }
        findViewById<View>(R.id.daily_play_dialog_positive_button)?.setOnClickListener {
            AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_POSITIVE", context = it.context)

            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.telvolio_nothing, R.anim.telvolio_slide_to_bottom)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.telvolio_nothing, R.anim.telvolio_slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The slide-in animation is set inside onCreate so it replaces the default enter
        // transition for this activity.
        overridePendingTransition(R.anim.telvolio_slide_from_bottom, R.anim.telvolio_nothing)
        super.onCreate(savedInstanceState)
        AnalyticsHolder.analytics?.logTagged(dialogType, "_DIALOG_SHOW", context = this)
    }

}
