/*
 * Shows the install screen for the game passed in the intent, animates a circular progress ring
 * while the package installer works, then swaps to a play button and can launch the game. A
 * repeating animator drives the loop. On each repeat it reads the installer session's progress and
 * retargets the drawable's start and final percentages. An update listener then pushes the
 * animated value into the `progress` field, the ring and the percent text. `foreground` is set by
 * `onResume` and cleared by `onPause`. It decides whether a finished install launches the game at
 * once.
 */
package com.brinetia.telvolio.game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.util.logEvent
import app.prefs.PrefsStore
import app.prefs.SpanFormatter
import app.installs.GameLauncher
import app.installs.InstalledAppsScanner
import app.telvolio.launch.TelvoLioBaseActivity
import app.telvolio.launch.TelvoLioLauncher
import app.image2.CircularProgressDrawable
import app.image2.ImageLoader
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.loyaltyplaymixlist.data.Game
import com.brinetia.loyaltyplaymixlist.managers.GameManager
import java.util.Calendar
import kotlin.math.roundToInt

class InstallActivity : TelvoLioBaseActivity() {
    /**
     * Highest progress fraction shown so far, from 0 to 1; the update listener only ever raises
     * it, so the ring never moves backwards.
     */
    var progress = 0f
    lateinit var game: Game

    lateinit var progressAnimator: ValueAnimator

    /**
     * Read by the repeat listener, so a completed install only auto-launches the game while this
     * screen is in the foreground.
     */
    var foreground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.telvolio_activity_install)
        // Anything other than a `Game`, including a missing extra, sends the user back to the main
        // activity.
        val obj = intent.getSerializableExtra("game")
        if (obj !is Game) {
            TelvoLioLauncher.launchMainActivity(this)
            // Finished here, so onResume never runs without a game.
            finish()
            return
        }
        this.game = obj
        progress = 0f
        foreground = true
        applyBackground()
        ImageLoader.loadImage(
            findViewById(R.id.install_activity_back_button_icon),
            "icon_back_arrow_white"
        )
        val backButton = findViewById<View>(R.id.install_activity_back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val progressImage = findViewById<ImageView>(R.id.install_activity_progress_load)
        val loaderImage = findViewById<ImageView>(R.id.install_activity_loading_logo)
        // When the install is already finished, no drawable or animator is built, so
        // `progressAnimator` stays uninitialized for the life of the activity.
        if (this.isOwnInstall) {
            this.showPlayButton()
            return
        }

        // The two sizes are 70 and 10 scaled by screen density and cut to whole pixels; on a
        // density of 2.5 they become 175 and 25. The track colour is white at alpha 123 of 255.
        val progressDrawable = CircularProgressDrawable(
            this,
            TelvoLio.BLINDING_WHITE,
            (resources.displayMetrics.density * 70f).toInt().toFloat(),
            (resources.displayMetrics.density * 10).toInt().toFloat(),
            ColorUtils.setAlphaComponent(TelvoLio.BLINDING_WHITE, 123)
        )
        progressImage.setImageDrawable(progressDrawable)
        ImageLoader.loadImage(loaderImage, "InvertedLoader")
        progressDrawable.drawBackground = true
        this.progressAnimator = progressDrawable.animator
        // A repeat count of -1 repeats forever, so the repeat listener below acts as a poll of the
        // installer about every 4000 ms.
        this.progressAnimator.repeatCount = -1
        this.progressAnimator.duration = 4000
        progressAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animator: Animator) {
                super.onAnimationRepeat(animator)
                // Follow the installer session of this game's package
                val installer: PackageInstaller = packageManager.packageInstaller
                // Only the first session whose package name matches the game is used; the loop
                // breaks after it.
                for (session in installer.getAllSessions()) {
                    if (session.getAppPackageName() != null) {
                        if (session.getAppPackageName() == game.packageNumber) {
                            val newProgress = session.getProgress()
                            // The new target is accepted only when it is larger, so the next cycle
                            // animates from the shown value up to the session's value.
                            if (newProgress > progress) {
                                // Progress values are fractions, so the integer parts differ only
                                // when one side reaches 1.0. Going from 0.4 to 0.7 logs nothing,
                                // but going from 0.4 to 1.0 logs once.
                                if (progress.toInt() != newProgress.toInt()) {
                                    logEvent(
                                        this@InstallActivity,
                                        "INSTALL_PERCENT",
                                        game.toBundle()
                                    )
                                }
                                progressDrawable.startPercentage = progress
                                progressDrawable.finalPercentage = newProgress
                            }
                            break
                        }
                    }
                }
                if (isOwnInstall) {
                    // Completion is declared only after the animation has actually shown 100%.
                    // Otherwise the ring is pushed toward 1 and checked again on the next repeat.
                    if (progress == 1f) {
                        progressDrawable.startPercentage = progress

                        logEvent(this@InstallActivity, "INSTALL_COMPLETE", game.toBundle())
                        showPlayButton()
                        if (foreground) {
                            launchGame(game, true)
                        }
                        // This only leaves the listener; the animator keeps repeating until
                        // `onPause` cancels it.
                        return
                    }
                    progressDrawable.startPercentage = progress
                    progressDrawable.finalPercentage = 1f
                }
            }
        })
        // Must run after `progressAnimator` is assigned, because it attaches its listener to that
        // animator.
        this.bindProgress(progressDrawable, progressImage)
    }

    override fun onPause() {
        super.onPause()
        foreground = false
        // onCreate returns before the animator is assigned when the install is already done.
        if (::progressAnimator.isInitialized) {
            progressAnimator.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isOwnInstall) {
            // Clears the immersive flags, since the play-button view is shown without the
            // fullscreen look used while loading.
            window.decorView.systemUiVisibility = 0
            showPlayButton()
            return
        }


        val color = TelvoLio.colors.background
        if (Build.VERSION.SDK_INT >= 21) {
            val window = this.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
        // Hides the navigation and status bars; from API 19 the immersive flag keeps them hidden
        // while the user interacts.
        var systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 19) {
            systemUiFlags = systemUiFlags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        window.decorView.systemUiVisibility = systemUiFlags
        foreground = true
        // onCreate returns before the animator is assigned when the install was already done there.
        if (::progressAnimator.isInitialized) {
            // `onPause` cancelled the animator, so starting it again restarts the polling cycle;
            // the `progress` field keeps the ring from dropping back.
            progressAnimator.start()
        }
    }

    /**
     * A single load image takes priority. Otherwise the image list is loaded blurred. If both are
     * empty, the background is left as it is.
     */
    fun applyBackground() {
        val backImage = findViewById<ImageView>(R.id.install_activity_back_image)
        if (game.loadImg.length > 0) {
            ImageLoader.loadUrl(backImage, game.loadImg)
            return
        }
        if (!game.imgList.isNullOrEmpty()) {
            ImageLoader.loadBlurredUrls(backImage, game.imgList, 0.5f, 0, 3)
        }
    }

    /**
     * True when the game is installed or no install session is pending for its package, and this
     * app is the one in the foreground.
     */
    val isOwnInstall: Boolean
        get() {
            return (InstalledAppsScanner.hasInstalledGame(this, this.game)
                    || !InstalledAppsScanner.hasPendingSession(this, this.game.packageNumber)
                    ) && GameLauncher.getForegroundPackage(this) == packageName
        }

    /**
     * Hides the ring, logo and percent text and shows the play button, which launches the game
     * without the install-launch event.
     */
    fun showPlayButton() {
        val progressImage = findViewById<ImageView>(R.id.install_activity_progress_load)
        val loaderImage = findViewById<ImageView>(R.id.install_activity_loading_logo)
        val progressText = findViewById<TextView>(R.id.install_activity_progress_text)
        progressText.visibility = View.INVISIBLE
        loaderImage.visibility = View.INVISIBLE
        progressImage.visibility = View.INVISIBLE
        val playButton = findViewById<View>(R.id.install_activity_play_game_view)
        playButton.visibility = View.VISIBLE
        val playButtonText = findViewById<TextView>(R.id.install_activity_play_game_word)
        playButtonText.text = getString(R.string.telvolio_play_now)
        playButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                launchGame(game, false)
            }
        })
    }

    /**
     * Updates the game lists in `GameManager`, then records the launched package, the launch time
     * and a per-package launched flag before handing off. `shouldTrack` is true only for the
     * automatic launch after completion.
     */
    fun launchGame(game: Game, shouldTrack: Boolean) {
        GameManager.addKeepDirtyGame(game)
        GameManager.removeMoreDirtyGame(game.packageNumber)
        val packageName = game.packageNumber
        PrefsStore
            .putString(applicationContext, "last_launched_game", packageName)
        val now = Calendar.getInstance()
        PrefsStore
            .putLong(applicationContext, "last_launched_time", now.timeInMillis)
        PrefsStore
            .putBoolean(applicationContext, "game_launched_$packageName", true)
        if (shouldTrack) {
            logEvent(this@InstallActivity, "INSTALL_LAUNCHED", game.toBundle())
        }
        // Tracking for the package is stopped just before the launch call.
        GameLauncher.stopGameTracking(this@InstallActivity, packageName)
        GameLauncher.launchGame(this@InstallActivity, game)
    }

    fun bindProgress(progressDrawable: CircularProgressDrawable, progressImage: ImageView) {
        val progressText = findViewById<TextView>(R.id.install_activity_progress_text)
        // Starts the label at 0% before the first animation frame arrives.
        progressText.text = SpanFormatter.fillPlaceholder(
            getString(R.string.telvolio_percent_loaded),
            "0"
        )

        progressAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val progress = animator.getAnimatedValue() as Float
                // Values below the stored progress are ignored, for example when a restarted cycle
                // begins from its start percentage.
                if (progress > this@InstallActivity.progress) {
                    this@InstallActivity.progress = progress
                    progressDrawable.progress = progress
                    progressImage.invalidateDrawable(progressDrawable)
                    // Shows the fraction as a rounded percent, so 0.456 is shown as 46.
                    progressText.text = SpanFormatter.fillPlaceholder(
                        getString(R.string.telvolio_percent_loaded),
                        (progress * 100f).roundToInt().toString()
                    )
                }
            }
        })
    }
}
