/*
 * Shows a game level-up screen, supplying the layout, level key and view lookup that
 * LevelUpActivity uses. showBundle accepts only a GameLevelUpBundle; any other bundle closes the
 * screen. It sets the background image, new level number, rotating rays, stars, a subtitle with
 * the game name in bold, the units earned and a currency hint. It then logs the level and game
 * name. onCreate blanks the stored "levelUpBundle" string after the base setup.
 */
package com.brinetia.telvolio.levelups

import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import app.prefs.PrefsStore
import app.prefs.SpanFormatter
import app.util.logEvent
import app.image2.ImageLoader
import app.levelup.GameLevelUpBundle
import app.levelup.LevelUpActivity
import app.levelup.LevelUpBundle
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

class GameLevelUpActivity : LevelUpActivity() {
    override fun getLayoutRes(): Int = R.layout.telvolio_activity_game_level_up

    override fun getLevelKey(): String = "GAME_LEVEL"

    override fun findLevelUpView(id: Int): View = findViewById(id)

    override fun showBundle(bundle: LevelUpBundle) {
        if (bundle !is GameLevelUpBundle) {
            finish()
            return
        }

        // A single image takes priority, and imageList is used only when image is null or empty.
        // If both are empty the background is left as the layout defines it.
        if (!bundle.image.isNullOrEmpty())
            ImageLoader.instance.loadUrl(findViewById(R.id.game_level_up_image_background), bundle.image)
        else if (!bundle.imageList.isNullOrEmpty())
            ImageLoader.instance.loadBlurredUrls(findViewById(R.id.game_level_up_image_background), bundle.imageList, 0.5f, 0, 3)

        findViewById<TelvoLioTextView>(R.id.game_level_up_new_level).text = bundle.level.toString()

        // An OutOfMemoryError while loading or animating the rays is logged and swallowed, so the
        // stars, text and analytics below still run, leaving the rays unanimated.
        try {
            ImageLoader.instance.loadUrl(findViewById(R.id.game_level_up_rays), "LevelUpRays")

            val animation = AnimationUtils.loadAnimation(this, R.anim.telvolio_rotate_slow)
            // A linear interpolator keeps the rotation at constant speed instead of easing at each
            // cycle.
            animation.interpolator = LinearInterpolator()
            findViewById<ImageView>(R.id.game_level_up_rays).animation = animation
        } catch (error: OutOfMemoryError) {
            logEvent(this, "OUT_OF_MEMORY_ERROR")
        }

        ImageLoader.instance.loadUrl(findViewById(R.id.game_level_up_stars), "LevelUpStars")

        // Placeholders are filled in order, with the level first and the name second. The next
        // line bolds every occurrence of the name.
        findViewById<TelvoLioTextView>(R.id.game_level_up_subtitle).text = SpanFormatter.instance.fillPlaceholders(getString(R.string.telvolio_game_level_up_subtitle), listOf(bundle.level.toString(), bundle.name))
        findViewById<TelvoLioTextView>(R.id.game_level_up_subtitle).setBoldParts(listOf(bundle.name))

        showUnitsEarned(bundle.units)

        findViewById<TelvoLioTextView>(R.id.game_level_up_hint).text = SpanFormatter.instance.fillPlaceholder(getString(R.string.telvolio_game_level_up_hint), TelvoLio.currencyName)

        val params = Bundle()
        params.putInt("GAME_LEVEL_UP", bundle.level)
        params.putString("GAME_NAME", bundle.name)
        logEvent(this, "SEE_LEVEL_UP", params)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clear the stored level-up bundle now that it is being shown
        PrefsStore.instance.putString(applicationContext, "levelUpBundle", "")
    }
}
