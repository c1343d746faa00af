/*
 * Shows a daily streak panel in the top bar: a main progress ring with today's play time, a
 * seven-day calendar, the next weekly reward and a description. refresh calls loadBadge, which
 * gathers the seven day views, shows the loader, fetches the active badge on the main thread and
 * then calls bindBadge. bindBadge fills the texts, the main ring and each day view from the badge.
 * The day views live in calendarDays, which loadBadge must set before bindBadge, showContent or
 * hideContent runs. badgeJob holds the pending fetch so a new load or onDestroy can cancel it.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.syroren.streak.SyroRenBadge
import app.syroren.streak.SyroRenManager
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import app.rewards.ledger.TopBarController
import app.util.logEvent
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.LoaderView
import com.brinetia.telvolio.views.ProgressRingWithIcon
import com.brinetia.telvolio.views.text.TelvoLioTextView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.os.Bundle

class SyroRenDropDown(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    TopBarController {

    /**
     * The seven day views, in calendar order; each has a check image, a progress ring and left and
     * right connector views.
     */
    lateinit var calendarDays: List<View>

    /**
     * Sets the colours first, then the description with its bold part, then the reward amount for
     * the week being shown.
     */
    private fun setUpTextViews(badge: SyroRenBadge) {
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenDescription).setTextColor(
            TelvoLio.colors.secondaryText2
        )
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenCurrentReward).setTextColor(
            TelvoLio.colors.primaryText
        )
        findViewById<TelvoLioTextView>(R.id.telvoLioCurrentBonusDescription).setTextColor(
            TelvoLio.colors.secondaryText
        )


        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenDescription).setText(
            getDescription(context, badge)
        )
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenDescription).setBoldParts(
            listOf(context.getString(R.string.telvolio_daily_play_dropdown_desc_bold))
        )

        // reward
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenCurrentReward).text =
            getWeekReward(badge).toString()
    }

    /**
     * Runs setUpTextViews first, then the main ring, the currency icon and every day view; it
     * returns Unit.
     */
    fun bindBadge(badge: SyroRenBadge) = setUpTextViews(badge).also {
        setUpMainProgressBar(badge)

        val currencyIcon: ImageView = findViewById(R.id.telvolioSyroRenCurrentBonusUnit)
        ImageLoader.loadImage(
            currencyIcon,
            TelvoLio.currencyIcon
        )
        // Maps column i to an absolute streak day, with badge.direction as today's index. For
        // direction 9, 9/7 = 1 gives days 7..13. On a week reset day, for example direction 14 and
        // complete, the offset steps back one week, giving days 7..13 again, so the just-finished
        // week stays on screen with all its days checked.
        calendarDays.forEachIndexed { i, calendarDayView ->
            val dayOfWeek = if (isWeekResetDay(badge)) i + (7 * (badge.direction / 7 - 1)) else {
                i + (7 * (badge.direction / 7))
            }
            // Widen the reward day's ring unless the week has just been completed
            if (dayOfWeek.rem(7) == 6 && !(isWeekResetDay(badge))) {
                val progressRing =
                    calendarDayView.findViewById<ProgressRingWithIcon>(R.id.telvolio_daily_play_day_progress_bar)
                val params = progressRing.layoutParams as ConstraintLayout.LayoutParams
                val density = if (context == null) 0f else context.resources.displayMetrics.density
                // Widens the reward ring to 63 dp converted to pixels; at density 2.0 this is 126
                // px. The flame margin of 29 in bindDayView matches this wider ring.
                params.width = (density * 63).toInt()
                progressRing.layoutParams = params
            }
            bindDayView(calendarDayView, badge, dayOfWeek)
            bindStrikethrough(calendarDayView, badge, dayOfWeek)
        }
    }

    /**
     * A day before today only gets the check image and returns early. Today and later days get a
     * numbered progress ring instead.
     */
    fun bindDayView(calendarDayView: View, badge: SyroRenBadge, dayOfWeek: Int) {
        val checkedRing = calendarDayView.findViewById<ImageView>(R.id.telvolio_daily_play_check)
        val progressRing =
            calendarDayView.findViewById<ProgressRingWithIcon>(R.id.telvolio_daily_play_day_progress_bar)

        // For direction 3, days 0 to 2 take this branch, day 3 is today and days 4 and later are
        // upcoming.
        if (badge.direction > dayOfWeek) {
            ImageLoader.loadImage(checkedRing, "SyroRenCheck")
            return
        }

        checkedRing.visibility = INVISIBLE
        progressRing.visibility = VISIBLE
        progressRing.setupProgressRing(
            ContextCompat.getColor(progressRing.context, R.color.telvolio_syroRenAccent),
            TelvoLio.colors.progressBarBackground,
            15f,
            4f,
            57f,
            332f,
            1500
        )
        progressRing.setProgressBarBackgroundColor(TelvoLio.colors.background)
        // The label is one-based, so day 0 shows "1". The text colour stands out only on today
        // while the badge is incomplete; other days use the background colour.
        progressRing.setProgressText(
            (dayOfWeek + 1).toString(),
            12f,
            textColor = if (badge.direction == dayOfWeek && !badge.complete) {
                TelvoLio.colors.progressBarText
            } else {
                TelvoLio.colors.progressBarBackground
            }
        )

        // On the current day, show a flame
        if (badge.direction == dayOfWeek) {
            // On the reward day the ring is wider, so the flame uses a 29 left margin instead of
            // 7.
            progressRing.setIconImage(
                imgUrl = "https://assets.example/assets/tp/telvolio/images/SyroRenFlame${ImageLoader.ImageFormat.SVG.value}",
                size = Size(11, 13),
                margins = Size(
                    if (dayOfWeek.rem(7) == 6) 29 else 7,
                    5
                )
            )
        } else if (dayOfWeek.rem(7) == 6) {
            // if it is the bonus gems day, change the image resource and show the prize
            progressRing.setIconImage(
                TelvoLio.currencyIcon,
                Size(13, 16),
                Size(10, 5)
            )
            // A reward day that is not today shows the currency icon and the week's reward amount
            // instead of the flame.
            progressRing.setCenterText(
                getWeekReward(badge).toString(),
                12f
            )
        }

        progressRing.visibility = VISIBLE
        // The ring fills only for today while the badge is incomplete; every other day animates to
        // 0.
        progressRing.animateProgress(
            startPercent = 0.0f,
            endPercent = if (badge.direction == dayOfWeek && !badge.complete) {
                badge.progress
            } else {
                0f
            },
            0L,
            null,
        )
    }

    /**
     * Colours the connectors between day rings in the accent colour to show the run of days
     * reached so far.
     */
    fun bindStrikethrough(calendarDayView: View, badge: SyroRenBadge, dayOfWeek: Int) {
        val strikeThroughLeft =
            calendarDayView.findViewById<View>(R.id.telvolio_daily_play_strikethrough_left)
        val strikeThroughRight =
            calendarDayView.findViewById<View>(R.id.telvolio_daily_play_strikethrough_right)
        // The first day of a week has no left connector and the last has no right connector.
        if (dayOfWeek.rem(7) == 0) {
            strikeThroughLeft.visibility = GONE
        } else if (dayOfWeek.rem(7) == 6) {
            strikeThroughRight.visibility = GONE
        }

        // For direction 3 and incomplete, days 1 to 3 get an accent left connector; day 0 is
        // skipped by the rem check.
        if ((dayOfWeek.rem(7) != 0 && dayOfWeek < badge.direction) || (dayOfWeek == badge.direction && !badge.complete)) {
            strikeThroughLeft.setBackgroundColor(
                ContextCompat.getColor(context, R.color.telvolio_syroRenAccent)
            )
        }

        // For direction 3 and incomplete, days 0 to 2 get an accent right connector, so the line
        // reaches today's ring. If the badge is complete, day direction-1 is not coloured by this
        // branch.
        if ((dayOfWeek.rem(7) != 6 && dayOfWeek < badge.direction - 1) || ((dayOfWeek == badge.direction - 1) && !badge.complete)) {
            strikeThroughRight.setBackgroundColor(
                ContextCompat.getColor(context, R.color.telvolio_syroRenAccent)
            )
        }
    }

    /**
     * Reveals the main ring, the bonus row, both descriptions and all day views, then hides the
     * loader.
     */
    fun showContent() {
        findViewById<ProgressRingWithIcon>(R.id.telvolioSyroRenProgressMain).visibility = VISIBLE
        findViewById<ConstraintLayout>(R.id.telvolioSyroRenCurrentBonus).visibility = VISIBLE
        findViewById<TelvoLioTextView>(R.id.telvoLioCurrentBonusDescription).visibility = VISIBLE
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenDescription).visibility = VISIBLE
        calendarDays.forEach {
            it.visibility = VISIBLE
        }
        findViewById<LoaderView>(R.id.telvoLioSyroRenDropdownLoader).hide()
    }

    /**
     * Mirror of showContent; it uses INVISIBLE rather than GONE, so the layout keeps its size
     * while the loader shows.
     */
    fun hideContent() {
        findViewById<ProgressRingWithIcon>(R.id.telvolioSyroRenProgressMain).visibility = INVISIBLE
        findViewById<ConstraintLayout>(R.id.telvolioSyroRenCurrentBonus).visibility = INVISIBLE
        findViewById<TelvoLioTextView>(R.id.telvoLioCurrentBonusDescription).visibility = INVISIBLE
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenDescription).visibility = INVISIBLE
        calendarDays.forEach {
            it.visibility = INVISIBLE
        }
        findViewById<LoaderView>(R.id.telvoLioSyroRenDropdownLoader).show()
    }

    /**
     * The centre text is tPlayed in milliseconds shown as m:ss, and the ring fills to
     * badge.progress.
     */
    private fun setUpMainProgressBar(badge: SyroRenBadge) {
        // Set up the main progress bar
        val progressRing = findViewById<ProgressRingWithIcon>(R.id.telvolioSyroRenProgressMain)
        progressRing.setupProgressRing(
            ContextCompat.getColor(progressRing.context, R.color.telvolio_syroRenAccent),
            TelvoLio.colors.progressBarBackground,
            57f,
            11f,
            59f,
            338f,
            1500
        )
        // For example, 125000 ms gives 125 s, which is 2 minutes and 5 seconds; 5 is not above 9,
        // so it is padded and the text is "2:05". Zero or negative values show "0:00".
        val timeString = if (badge.tPlayed > 0) {
            val seconds = badge.tPlayed / 1000
            val minutes = seconds / 60
            val displaySeconds = seconds % 60
            val secondsString = when {
                displaySeconds > 9 -> "$displaySeconds"
                else -> "0$displaySeconds"
            }
            "$minutes:$secondsString"
        } else {
            "0:00"
        }
        progressRing.setProgressText(
            timeString,
            32f,
            textColor = TelvoLio.colors.progressBarText
        )
        progressRing.setIconImage(
            imgUrl = "https://assets.example/assets/tp/telvolio/images/SyroRenFlame${ImageLoader.ImageFormat.SVG.value}",
            size = Size(30, 35),
            margins = Size(20, 15)
        )
        progressRing.visibility = VISIBLE
        progressRing.animateProgress(
            startPercent = 0.0f,
            endPercent = badge.progress,
            0L,
            null
        )
    }

    /**
     * Rebuilds calendarDays on every call, so it must run before any bind or show and hide call.
     */
    fun loadBadge() {
        calendarDays = listOf(
            findViewById(R.id.telvolioSyroRenDay1),
            findViewById(R.id.telvolioSyroRenDay2),
            findViewById(R.id.telvolioSyroRenDay3),
            findViewById(R.id.telvolioSyroRenDay4),
            findViewById(R.id.telvolioSyroRenDay5),
            findViewById(R.id.telvolioSyroRenDay6),
            findViewById(R.id.telvolioSyroRenDay7)
        )
        findViewById<TelvoLioTextView>(R.id.telvolioSyroRenTitle).setTextColor(
            TelvoLio.colors.primaryText
        )
        // Hides content and shows the loader until the fetch below completes.
        hideContent()
        // Fetch the active badge; a refresh or onDestroy cancels a fetch still pending
        badgeJob?.cancel()
        // Runs on the main thread, so the view updates after the fetch happen on the UI thread.
        badgeJob = GlobalScope.launch(Dispatchers.Main) {
            // With no active badge, only the loader is hidden; the content stays invisible.
            val badge = SyroRenManager.fetchActiveBadge(context) ?: run {
                findViewById<LoaderView>(R.id.telvoLioSyroRenDropdownLoader).hide()
                return@launch
            }
            // Logs the current streak, the maximum streak and today's progress with the success
            // event.
            val params = Bundle().apply {
                putInt(
                    "CURRENT_STREAK",
                    badge.direction
                )
                putInt(
                    "MAX_STREAK",
                    badge.maxStreak
                )
                putFloat(
                    "CURRENT_PROGRESS",
                    badge.progress
                )
            }
            logEvent(context, "DAILY_PLAY_DROP_DOWN_SUCCESS", params)
            // If it's not null, populate the view
            bindBadge(badge)
            findViewById<LoaderView>(R.id.telvoLioSyroRenDropdownLoader).hide()
            showContent()
        }
    }

    /**
     * The most recent fetch launched by loadBadge, or null before the first load.
     */
    private var badgeJob: Job? = null

    /**
     * Cancels an in-flight fetch so it cannot bind views after the top bar is torn down.
     */
    override fun onDestroy() {
        badgeJob?.cancel()
    }

    /**
     * Applies the current background colour, then reloads the badge from scratch.
     */
    override fun refresh() {
        setBackgroundColor(TelvoLio.colors.background)
        loadBadge()
    }

    companion object BadgeHelper {
        /**
         * True only when direction is a positive multiple of 7 and the badge is complete. For
         * example, 7 with complete is true, 7 without complete is false, and 0 is always false.
         */
        fun isWeekResetDay(badge: SyroRenBadge): Boolean {
            // a full week of the streak has just been completed
            return badge.direction.rem(7) == 0 && (badge.direction / 7) > 0 && badge.complete
        }

        /**
         * Picks the last day index of the week being shown and returns badge.rewardForDay for it.
         */
        fun getWeekReward(badge: SyroRenBadge): Int {
            // Direction 14 on a reset day gives 2*7-1 = 13, the previous week's last day.
            // Direction 9 gives (1+1)*7-1 = 13. Direction 0 gives 6.
            val bonusGemIndex = if (isWeekResetDay(badge)) {
                // get the last day of the previous week
                (badge.direction / 7) * 7 - 1
            } else {
                (badge.direction / 7 + 1) * 7 - 1
            }
            // then get the current reward for that day
            return badge.rewardForDay(bonusGemIndex)
        }

        /**
         * A complete badge fills the "complete" template with direction. Otherwise the template
         * gets the daily target in minutes.
         */
        fun getDescription(context: Context, badge: SyroRenBadge): String {
            return if (badge.complete) {
                SpanFormatter.fillPlaceholder(
                    context.getString(R.string.telvolio_daily_play_dropdown_desc_complete),
                    badge.direction.toString()
                )
            } else {
                // targetPerDay is in milliseconds; for example, 300000 becomes "5", and the
                // conversion truncates any partial minute.
                SpanFormatter.fillPlaceholder(
                    context.getString(R.string.telvolio_daily_play_dropdown_desc),
                    TimeUnit.MILLISECONDS.toMinutes(badge.targetPerDay.toLong()).toString()
                )
            }
        }
    }
}
