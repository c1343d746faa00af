/*
 * Base screen for level-up popups: it finishes at once unless a local user exists and the intent
 * carries a LevelUpBundle under "levelUpBundle". Subclasses supply the layout, an analytics key,
 * view lookup and the rendering of the bundle. The close and accept buttons both log a tagged
 * event and leave through onBackPressed, which plays a slide-to-bottom exit.
 */
package app.levelup

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.analytics.AnalyticsHolder
import app.image2.ImageLoader
import app.telvolio.launch.TelvoLioBaseActivity
import app.prefs.SpanFormatter
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import user.profile.UserProfileUpdater

abstract class LevelUpActivity : TelvoLioBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutRes())

        val user = UserProfileUpdater.instance.getLocalUser(applicationContext)

        if (user == null) {
            finish()
        } else {
            // as? turns a missing extra or another Serializable type into null, which also
            // finishes the screen.
            val levelUpBundle = intent.getSerializableExtra("levelUpBundle") as? LevelUpBundle

            if (levelUpBundle == null) {
                finish()
            } else {

                findViewById<View>(R.id.game_level_up_x_button)
                    .setOnClickListener {
                        AnalyticsHolder.analytics?.logTagged(
                            getLevelKey(),
                            "LEVEL_DISMISS",
                            this
                        )
                        onBackPressed()
                    }
                findViewById<View>(R.id.game_level_up_button)
                    .setOnClickListener {
                        AnalyticsHolder.analytics?.logTagged(
                            getLevelKey(),
                            "LEVEL_ACCEPT",
                            this
                        )
                        onBackPressed()
                    }

                showBundle(levelUpBundle)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Applied right after finish() so the exit slides down instead of using the default
        // transition.
        overridePendingTransition(
            R.anim.telvolio_nothing,
            R.anim.telvolio_slide_to_bottom
        )
    }

    abstract fun getLayoutRes(): Int

    abstract fun getLevelKey(): String

    abstract fun showBundle(levelUpBundle: LevelUpBundle)

    /**
     * Lets showUnitsEarned find views in whatever hierarchy the subclass renders into.
     */
    abstract fun findLevelUpView(id: Int): View

    fun showUnitsEarned(units: Int) {
        // Zero hides the whole units row. Any other value, negative included, fills the "+number"
        // string and loads the currency icon; for example, 25 fills it with "25".
        if (units == 0) {
            findLevelUpView(R.id.game_level_up_units_earned_layout).visibility =
                View.GONE
        } else {
            val unitsValue =
                findLevelUpView(R.id.game_level_up_units_earned_value) as TelvoLioTextView
            unitsValue.text = SpanFormatter.instance.fillPlaceholder(
                getString(R.string.telvolio_plus_number),
                units.toString()
            )
            val currencyIcon = findLevelUpView(R.id.game_level_up_units_earned_currency) as ImageView
            ImageLoader.instance.loadImage(currencyIcon, TelvoLio.currencyIcon)
        }
    }
}
