/*
 * Shows a full-screen completion dialog for a daily play streak, built from a SyroRenBadge passed
 * in the intent. onCreate sets the window chrome, then either inflates the layout and hands the
 * badge to bindBadge, or finishes at once when no badge arrives. bindBadge fills the streak line,
 * picks between an earned-reward message and a weekly countdown for setRewardText, and animates
 * the progress ring's timer text. setRewardText also loads the currency icon with Glide and
 * attaches it to the reward view.
 */
package com.brinetia.telvolio.syroren

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.prefs.SpanFormatter
import app.base2.BaseDialogActivity
import app.syroren.streak.SyroRenBadge
import app.image2.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.ProgressRingWithIcon
import com.brinetia.telvolio.views.text.TelvoLioTextView
import kotlin.math.max

internal class SyroRenCompleteActivity : BaseDialogActivity("DAILY_PLAY_COMPLETE") {
    companion object {
        /**
         * Passed as the day count when the reward is already earned; setRewardText ignores the day
         * count in that case.
         */
        const val DEFAULT_VALUE = 0
    }

    /**
     * These lazy lookups run on first access, so they are only valid after setContentView has
     * inflated the layout.
     */
    private val dialogView by lazy { findViewById<View>(R.id.daily_play_dialog) }
    private val flameView by lazy { findViewById<ImageView>(R.id.daily_play_dialog_flame) }
    private val streakView by lazy { findViewById<TextView>(R.id.daily_play_dialog_streak) }
    private val rewardView by lazy { findViewById<TelvoLioTextView>(R.id.daily_play_dialog_reward) }
    private val progressRing by lazy { findViewById<ProgressRingWithIcon>(R.id.daily_play_dialog_progress) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val background = TelvoLio.colors.background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = background
        }
        // On KitKat and later, the immersive flag is added to the fullscreen and hide-navigation
        // flags; older versions get only those two.
        window.decorView.systemUiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE else View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // The safe cast yields null when the extra is missing or has another type, and the
        // activity then finishes without inflating, so no lazy view is ever resolved.
        val syroRenBadge = intent.getSerializableExtra("syroRenBadge") as? SyroRenBadge
        if (syroRenBadge != null) {
            setContentView(R.layout.telvolio_dialog_daily_play)

            dialogView.setBackgroundColor(TelvoLio.colors.background)

            streakView.setTextColor(TelvoLio.colors.primaryText)
            rewardView.setTextColor(TelvoLio.colors.primaryText)
            
            bindBadge(syroRenBadge)
        } else finish()
    }

    private fun bindBadge(badge: SyroRenBadge) {
        ImageLoader.loadUrl(flameView, "SyroRenFlame")
        
        streakView.text = SpanFormatter.fillPlaceholder(
            resources.getString(R.string.telvolio_daily_play_dialog_streak),
            badge.direction.toString()
        )

        // The countdown applies only to weekly badges whose reward for today's index (direction
        // minus one, floored at 0) is zero; for example, direction 10 gives currentWeek 1,
        // daysUntilReward 14 - 10 = 4, and nextReward = rewardForDay(13).
        if (badge.type2 == "weekly" && badge.rewardForDay(max(badge.direction - 1, 0)) == 0) {
            val days = badge.direction

            val currentWeek = days / 7
            val daysUntilReward = ((currentWeek * 7) + 7 ) - days

            val nextReward = badge.rewardForDay(max(((currentWeek + 1) * 7) - 1, 0))
            setRewardText(daysUntilReward, nextReward, false)
        } else setRewardText(DEFAULT_VALUE, badge.rewardForDay(max(badge.direction - 1, 0)), true)
        
        progressRing.apply {
            setupProgressRing(
                ContextCompat.getColor(applicationContext, R.color.telvolio_syroRenAccent),
                TelvoLio.colors.progressBarBackground,
                100f,
                18f,
                45f,
                346f,
                1500
            )

            setIconImage(ImageLoader.imageUrl("SyroRenFlame"), Size(57, 66), Size(10, 10))
            setProgressText("0:00", 44f)
        }
        
        // Progress runs from 0 to 1 over one second and is scaled by targetPerDay. With
        // targetPerDay 90000, progress 0.5 gives 45000 ms and "0:45", and progress 1 ends at
        // "1:30".
        progressRing.animateProgress(0f, 1f, 1000L) { progress ->
            // Formats the elapsed milliseconds as m:ss
            val millis = (progress * badge.targetPerDay).toLong()
            val time = if (millis <= 0L) {
                "0:00"
            } else {
                val totalSeconds = millis / 1000
                val seconds = totalSeconds % 60
                val minutes = totalSeconds / 60
                // Seconds below ten get a leading zero, so 65000 ms shows as "1:05" rather than
                // "1:5".
                if (seconds <= 9) "$minutes:0$seconds" else "$minutes:$seconds"
            }
            progressRing.setProgressText(time, 44f)
        }
    }

    /**
     * Earned rewards use a one-placeholder template filled with the reward. Otherwise a one-day or
     * a plural template is filled with the day count and then the reward.
     */
    private fun setRewardText(daysUntil: Int, reward: Int, earned: Boolean) {
        val rewardString = resources.getString(
            if (earned) R.string.telvolio_daily_play_dialog_reward
            else if (daysUntil == 1) R.string.telvolio_daily_play_dialog_reward_weekly_one_day
            else R.string.telvolio_daily_play_dialog_reward_weekly
        )

        rewardView.text =
            if (earned) SpanFormatter.fillPlaceholder(rewardString, reward.toString())
            else SpanFormatter.fillPlaceholders(rewardString, listOf(daysUntil.toString(), reward.toString()))

        // Sizes the loaded icon to the reward view's text size without padding.
        val requestOptions = RequestOptions().override(rewardView.textSizeNoPadding)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            rewardView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The application context ties this load to the app's lifecycle rather than this
        // activity's; the cross-faded icon reaches setLogo when ready.
        Glide.with(applicationContext).asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
            .load(TelvoLio.currencyIcon)
            .apply(requestOptions)
            .into(ImageLoader.DrawableTarget { drawable: Drawable ->
                rewardView.setLogo(drawable)
            })
    }
}
