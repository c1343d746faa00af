/*
 * Shows a timed overlay notification that slides in from the top of the screen, built from the
 * entry types and stats in the start intent, and stops the service when its hide timer fires or
 * the user taps or swipes it away. onStartCommand reads the intent and drops entries that have
 * nothing to report. It then records which neighbouring entries share one icon slot and derives a
 * single duration from the entry count. Three animators share that duration: one moves the panel
 * through its top margin, and two scroll the icon and text columns through negative top padding.
 * computeProgress and its two helpers read notificationCount, visibleCount and pauseIndices, so
 * these fields are filled before the animators start 400 ms later, and entry views get start
 * delays that follow the same timeline.
 */
package com.brinetia.timetracking.services

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.installs.GameHolderRegistry
import app.session.PlayerStats
import com.airbnb.lottie.LottieAnimationView
import app.syroren.streak.SyroRenBadge as BadgeBundle
import com.brinetia.timetracking.TimePlay
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Fields below are filled by one start command and shared by onStartCommand, the touch listener
 * and the interpolator math. A later start while the overlay is still attached only stops the
 * service.
 */
internal class NotificationService : Service() {
    private lateinit var windowManager: WindowManager
    /**
     * Moves the panel's top margin; the touch listener reads its current value and replaces it
     * with a fast slide-out on a swipe.
     */
    private var slideAnimator: ValueAnimator? = null
    private var rightPaddingAnimator: ValueAnimator? = null
    private var leftPaddingAnimator: ValueAnimator? = null
    /**
     * Kept so that a tap can cancel the pending stopSelf before showBadge runs.
     */
    private var hideTask: TimerTask? = null
    private var notificationView: View? = null
    /**
     * Indices into the filtered entry list whose entry shares the icon slot of the entry before
     * it. The icon column does not move on a transition into such an index. For [0, 1, 2] it holds
     * [1].
     */
    private val pauseIndices: MutableList<Int> = LinkedList()
    /**
     * Number of entries after filtering, counted up in onStartCommand; it also sets the timeline
     * length in computeProgress and both helpers.
     */
    private var notificationCount = 0
    /**
     * Number of distinct icon slots, that is notificationCount minus the paired entries; for [0,
     * 1, 2] it is 2.
     */
    private var visibleCount = 0

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // windowManager is a lateinit that is set only on the show path; a non-null window token
        // means addView succeeded, so it was set by then.
        if (notificationView?.windowToken != null) windowManager.removeView(notificationView)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart after the process was killed brings no intent, and so nothing to show.
        if (intent == null) {
            stopSelf(); return super.onStartCommand(null, flags, startId)
        }

        // A missing title becomes an empty string; upper-casing uses the device locale.
        val game = (intent.getStringExtra("title") ?: "").uppercase(Locale.getDefault())
        // A missing stats extra, or one of another type, falls back to a new PlayerStats.
        val state = intent.getSerializableExtra("newStats") as? PlayerStats
            ?: PlayerStats()

        // stopSelf leads to onDestroy, which removes the overlay still attached from the earlier
        // start.
        if (notificationView != null && notificationView?.parent != null)
            stopSelf()
        else {
            // Without a registered holder the method returns before anything is built.
            val play = GameHolderRegistry.instance.value ?: return super.onStartCommand(
                intent,
                flags,
                startId
            )
            // An empty package name from the holder stops the service before any view is made.
            if (play.getPackageName(this).isEmpty()) {
                stopSelf(); return super.onStartCommand(null, flags, startId)
            }

            val badgeData = intent.getSerializableExtra("BADGE_INFO") as BadgeBundle?
            val gameFailText1 = intent.getStringExtra("time_track_fail_message_1") ?: ""
            val gameFailText2 = intent.getStringExtra("time_track_fail_message_2") ?: ""
            val gamePid = intent.getStringExtra("game_pid") ?: ""

            windowManager =
                getSystemService(WINDOW_SERVICE) as WindowManager

            // The provider supplies the whole overlay layout; the ids it returns locate the
            // sliding panel and the tap target inside it.
            val floatingView: View = play.provider.createView(this)

            val notiLayout =
                floatingView.findViewById<RelativeLayout>(play.provider.getPopupLayoutId())
            val clickView = floatingView.findViewById<ImageView>(play.provider.getPopupClickId())
            notificationView = floatingView
            val slideParams = notiLayout.layoutParams as RelativeLayout.LayoutParams

            // The panel starts at the same -70 dp margin as topMarginNormal below; the slide
            // animators move it between that and 30 dp.
            slideParams.topMargin = (-70 * resources.displayMetrics.density).toInt()

            // Wider notification when a badge is shown
            if (badgeData != null) {
                slideParams.width = (228 * resources.displayMetrics.density).toInt()
                // This matches the 228 dp window width chosen for badges in the window params
                // below.
                clickView.layoutParams.width = (228 * resources.displayMetrics.density).toInt()
            }

            notiLayout.layoutParams = slideParams
            val notifications: ArrayList<Int> =
                intent.getIntegerArrayListExtra("noti") ?: ArrayList()
            // Vertical mode needs both entry types 10 and 11. It keeps the panel shown with no
            // hide timer until a tap or swipe.
            val isVertical =
                notifications.contains(10) && notifications.contains(
                    11
                )

            val topMarginNormal = (-70 * resources.displayMetrics.density).toInt()
            val topMarginActive = (30 * resources.displayMetrics.density).toInt()
            // A tap on the fully shown panel opens the badge and ends the service. A fast upward
            // swipe slides the panel out early.
            floatingView.setOnTouchListener(object : View.OnTouchListener {
                // Set by the first accepted tap or swipe so that any later gesture does nothing.
                var dragged: Boolean = false

                var velocityTracker: VelocityTracker? = null
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (velocityTracker == null) {
                                // One tracker per listener, cleared and reused at each new
                                // gesture.
                                velocityTracker = VelocityTracker.obtain()
                            } else {
                                velocityTracker!!.clear()
                            }
                            velocityTracker?.addMovement(event)
                            // The tap target reappears at each touch start; a swipe hides it
                            // again.
                            clickView.visibility = View.VISIBLE

                            return true
                        }

                        MotionEvent.ACTION_UP -> {

                            // A tap counts only while the panel holds exactly at 30 dp, between
                            // slide-in and slide-out. Returning false ignores it while the panel
                            // moves.
                            val animatedCurrent = slideAnimator?.animatedValue as Int

                            if (animatedCurrent != topMarginActive) return false

                            if (!this.dragged) {
                                // Cancelling the slide and the hide timer keeps them from acting
                                // after showBadge; the service then stops.
                                slideAnimator?.cancel()
                                hideTask?.cancel()
                                this.dragged = true
                                play.provider.showBadge(
                                    this@NotificationService,
                                    badgeData,
                                    isVertical,
                                    gamePid
                                )
                                this@NotificationService.stopSelf()
                            }
                            return true
                        }

                        MotionEvent.ACTION_MOVE -> {
                            if (velocityTracker != null) {
                                velocityTracker!!.addMovement(event)
                                // Velocity comes in pixels per second, and the check below divides
                                // by density to get dp per second. Example: density 2 and -300
                                // px/s give -150 dp/s, which passes as a swipe up, while -150 px/s
                                // gives -75 dp/s and is ignored.
                                velocityTracker!!.computeCurrentVelocity(1000)
                                val yVelocity = velocityTracker!!
                                    .getYVelocity(event.getPointerId(event.actionIndex))
                                // ignore if is not a swipe up
                                if (yVelocity / resources.displayMetrics.density > -100 || this.dragged) return false
                            }

                            // The margin is read before cancelling so that the fast slide starts
                            // where the panel is now.
                            val animatedCurrent = slideAnimator?.animatedValue as Int
                            this.dragged = true

                            // All three animators stop, so the column scrolls freeze and the new
                            // animator alone moves the panel.
                            slideAnimator?.cancel()
                            rightPaddingAnimator?.cancel()
                            leftPaddingAnimator?.cancel()

                            // hide icon
                            clickView.visibility = View.INVISIBLE

                            // create new fast animation to top margin
                            slideAnimator = ValueAnimator.ofInt(topMarginNormal, animatedCurrent)
                            if (slideAnimator != null) {
                                slideAnimator!!.duration = 200
                                slideAnimator!!.repeatCount = 0
                                // With zero fade-in and hold, computeEase returns 1 - input, so
                                // the value runs from animatedCurrent back to topMarginNormal in
                                // 200 ms; at input 0.5 it is halfway.
                                slideAnimator!!.interpolator = Interpolator { input ->
                                    return@Interpolator computeEase(
                                        0f, 0f, 200f,
                                        input, false
                                    )
                                }
                                // Each value becomes the panel's top margin; assigning
                                // layoutParams again makes the view lay out with it.
                                slideAnimator!!.addUpdateListener { animation ->
                                    val params = notiLayout.layoutParams as RelativeLayout.LayoutParams
                                    params.topMargin =
                                        animation.animatedValue as Int
                                    notiLayout.layoutParams = params
                                }
                                // A vertical notification has no hide timer, so its swipe ends
                                // the service.
                                if (isVertical) slideAnimator!!.addListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        this@NotificationService.stopSelf()
                                    }
                                })
                                slideAnimator!!.start()
                            }
                            return true
                        }
                    }

                    return false
                }
            })

            // remove unused notification
            notifications.removeAll(
                RemovableNotiFilter(
                    state, notifications, state
                )
            )

            // get list of pause points
            var notiBadgeIndex = -1

            // Counts entries and icon slots and records pairs. Example: [0, 1, 2] ends with
            // notificationCount 3, visibleCount 2 and pauseIndices [1]. notiBadgeIndex takes
            // visibleCount at type 8 before any pair decrement, so [8] gives 1.
            for (i in notifications.indices) {
                notificationCount++
                visibleCount++
                if (notifications[i] == 8) notiBadgeIndex = visibleCount
                if (i == 0) continue
                // A pair is two neighbours that both appear in one group of adjacentGroups, so two
                // equal types from one group, such as [0, 0], also pair.
                val dualElement = adjacentGroups.any {
                    it.contains(notifications[i]) && it.contains(notifications[i - 1])
                }
                if (dualElement) {
                    // notificationCount - 1 equals i here, so the stored value indexes the
                    // filtered list.
                    pauseIndices.add(notificationCount - 1)
                    visibleCount--
                }
            }

            // Each entry is shown for getEntryDurationMs(), with 500 ms between entries and 200 ms
            // each for slide-in and slide-out. For 2 entries of 1000 ms: 2000 + 500 + 400 = 2900 ms.
            // Type 6 always uses 4400 ms.
            val totalDuration =
                if (notifications.contains(6)) 4400 else (notificationCount * play.provider.getEntryDurationMs() + (notificationCount - 1) * 500 + 200 + 200)
            // An empty list gives 0 + (-1) * 500 + 400 = -100, so the service stops here.
            if (totalDuration <= 0) {
                stopSelf()
                return super.onStartCommand(intent, flags, startId)
            }

            slideAnimator = ValueAnimator.ofInt(topMarginNormal, topMarginActive)
            if (slideAnimator != null) {
                slideAnimator!!.duration = totalDuration.toLong()
                slideAnimator!!.repeatCount = 0
                // For 2900 ms the panel slides in over the first 200 ms, holds 2500 ms and slides
                // out over the last 200 ms. In vertical mode it stays in after arriving.
                slideAnimator!!.interpolator = SlideInterpolator(
                    this,
                    totalDuration, isVertical, notiLayout, play,
                    topMarginActive, notiBadgeIndex
                )
                // Each frame also tells the provider whether to play the type 8 animation: only
                // when the panel is fully in and type 8 is in the first slot.
                slideAnimator!!.addUpdateListener { animation ->
                    val params = notiLayout.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = animation.animatedValue as Int
                    notiLayout.layoutParams = params
                    play.provider.playAnimation(
                        notificationAnimation,
                        params.topMargin == topMarginActive && notiBadgeIndex == 1
                    )
                }
            }

            if (notificationCount > 1) {
                // Scrolls the second column up by getTextStepDp() per entry, one step for each of the
                // notificationCount - 1 transitions.
                rightPaddingAnimator = ValueAnimator.ofInt(
                    0,
                    (play.provider.getTextStepDp() * resources.displayMetrics.density * (notificationCount - 1)).toInt()
                )
                if (rightPaddingAnimator != null) {
                    rightPaddingAnimator!!.duration = totalDuration.toLong()
                    rightPaddingAnimator!!.repeatCount = 0
                    // The text column uses the non-overlay mapping, so each entry transition
                    // scrolls it by one step.
                    rightPaddingAnimator!!.interpolator = Interpolator { input ->
                        return@Interpolator computeProgress(input, false, play.provider.getEntryDurationMs())
                    }
                    // Negative top padding pulls the column's content upward to bring later
                    // entries into view.
                    rightPaddingAnimator!!.addUpdateListener { animation ->
                        val paddingValue = animation.animatedValue as Int
                        val localXpView = floatingView.findViewById<View>(play.provider.getPopupTextsId())
                        localXpView.setPadding(0, -paddingValue, 0, 0)
                    }
                }

                // Icon padding at which the type 8 slot is in view. It is 0 when that slot is
                // first and negative when there is no type 8 entry, since the index stays -1.
                val maxPadding = ((play.provider.getIconStepDp() *
                        resources.displayMetrics.density) * (notiBadgeIndex - 1)).toInt()

                // The icon column moves one step per distinct slot, so paired entries add no
                // distance; with visibleCount 2 it ends one icon step up.
                leftPaddingAnimator = ValueAnimator.ofInt(0, (play.provider.getIconStepDp() * resources.displayMetrics.density * (visibleCount - 1)).toInt())
                if (leftPaddingAnimator != null) {
                    leftPaddingAnimator!!.duration = totalDuration.toLong()
                    leftPaddingAnimator!!.repeatCount = 0
                    // The overlay mapping holds the icon column still on transitions into a paired
                    // entry.
                    leftPaddingAnimator!!.interpolator = PaddingInterpolator(
                        this, totalDuration, play,
                        floatingView, maxPadding, notiBadgeIndex
                    )
                    leftPaddingAnimator!!.addUpdateListener { animation ->
                        val paddingValue = animation.animatedValue as Int
                        val xpView = floatingView.findViewById<View>(play.provider.getPopupIconsId())
                        xpView.setPadding(0, -paddingValue, 0, 0)
                        // With notiBadgeIndex 1, maxPadding is 0, so the animation plays while the
                        // icon column is at its start.
                        play.provider.playAnimation(
                            notificationAnimation,
                            paddingValue == maxPadding && notiBadgeIndex == 1
                        )
                    }
                }
            }

            // choose params
            val isBadgeOnly = badgeData != null

            // define view position
            val params = WindowManager.LayoutParams(
                (resources.displayMetrics.density * (if (isBadgeOnly) 228 else 188)).toInt(),
                (95 * resources.displayMetrics.density).toInt(),
                play.provider.getColor(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
            )
            // Anchors the window at the top, centred horizontally. The flags above keep it from
            // taking focus and let touches outside it reach the windows behind. The window type
            // argument comes from play.provider.getColor().
            params.gravity = Gravity.TOP.or(Gravity.CENTER_HORIZONTAL)

            // add notification to window
            try {
                // The window manager may refuse the window, for example without overlay
                // permission; the service then stops.
                windowManager.addView(notificationView, params)
            } catch (e: WindowManager.BadTokenException) {
                e.printStackTrace()
                stopSelf()
                return super.onStartCommand(intent, flags, startId)
            }

            val hideTimer = Timer()
            val hideTimerTask = object : TimerTask() {
                override fun run() {
                    this@NotificationService.stopSelf()
                }
            }
            hideTask = hideTimerTask
            // Fires 900 ms after the animation length: 400 ms of start delay plus 500 ms after the
            // slide-out. For 2900 ms the service stops at 3800 ms.
            if (!isVertical) hideTimer.schedule(hideTimerTask, (totalDuration + 900).toLong())

            // The animation starts after 400 ms on the calling thread's looper. Entry views are
            // added right away below, and their own delays begin at 600 ms to match.
            Handler().postDelayed({
                // start the animation
                val set = AnimatorSet()
                // Padding animators exist only with more than one entry, so a single entry runs
                // the slide alone.
                if (notificationCount > 1)
                    set.play(slideAnimator)
                        .with(leftPaddingAnimator)
                        .with(rightPaddingAnimator)
                else
                    set.play(slideAnimator)

                set.start()
            }, 400)

            // The text column and the icon column that each entry's views are appended to.
            val localXpView = notiLayout.findViewById<LinearLayout>(play.provider.getPopupTextsId())
            val xpView = notiLayout.findViewById<LinearLayout>(play.provider.getPopupIconsId())

            // add notification information
            var notificationDelay: Long = 600

            var first = true

            // Entry delays are 600 + index * (entry duration + 500) ms: the 400 ms start delay and
            // the 200 ms slide-in, then one display window and gap for each earlier entry. With
            // 1000 ms entries: 600, 2100, 3600.
            for ((index, notification) in notifications.withIndex()) {
                val contents: Pair<View?, View?>

                // Each type maps to a view pair from the holder: first goes to the icon column,
                // second to the text column.
                when (notification) {
                    // Types 0 and 1 get the upper-cased title.
                    0 -> contents = play.createHeaderNamedViews(
                        this,
                        state, notificationDelay, game
                    )

                    3 -> contents = play.createHeaderViews(
                        this,
                        state, notificationDelay
                    )

                    // Without a badge extra, type 7 gives no views but still takes its place in
                    // the counts and timing.
                    7 -> {
                        contents =
                            if (badgeData != null) play.createBadgeViews(
                                this, state,
                                notificationDelay, badgeData
                            ) else Pair(null, null)
                    }

                    6 -> contents =
                        play.createIconViews(this, state, notificationDelay)

                    9 -> contents = play.createStartViews(
                        this, state,
                        notificationDelay
                    )

                    // Types 10 and 11 share one builder and differ only in the fail text they
                    // show.
                    10 -> contents = play.createEndNamedViews(
                        this, state,
                        notificationDelay, gameFailText1
                    )

                    11 -> contents = play.createEndNamedViews(
                        this, state,
                        notificationDelay, gameFailText2
                    )

                    1 -> contents = play.createNamedViews(
                        this,
                        state, notificationDelay, game
                    )

                    4 -> contents = play.createOverlayViews(
                        this, state,
                        notificationDelay
                    )

                    5 -> contents =
                        Pair<View?, View?>(null, null)

                    2 -> contents =
                        play.createEndViews(this, state, notificationDelay)

                    8 -> {
                        contents =
                            play.createFooterViews(this, state, notificationDelay)
                        // This fills the companion field that the frame listeners pass to
                        // playAnimation before the delayed animation starts.
                        notificationAnimation =
                            play.provider.findAnimationView(contents.first)
                    }

                    else -> contents =
                        Pair<View?, View?>(null, null)
                }

                // The delay grows even for entries with no views, which keeps later entries lined
                // up with their display windows.
                notificationDelay += (play.provider.getEntryDurationMs() + 500.toLong())

                // transform view for better layout
                if (first) {
                    // Only the first entry gets the first-entry top paddings, while each text view
                    // gets the same start padding. All paddings are added to the view's own.
                    if (contents.second != null) contents.second!!.setPadding(
                        contents.second!!.paddingLeft + (play.provider.getTextPaddingStartDp() * resources.displayMetrics.density).toInt(),
                        contents.second!!.paddingTop + (play.provider.getFirstTextPaddingTopDp() * resources.displayMetrics.density).toInt(),
                        contents.second!!.paddingRight, contents.second!!.paddingBottom
                    )
                    if (contents.first != null) contents.first!!.setPadding(
                        contents.first!!.paddingLeft,
                        contents.first!!.paddingTop + (play.provider.getFirstIconPaddingTopDp() * resources.displayMetrics.density).toInt(),
                        contents.first!!.paddingRight, contents.first!!.paddingBottom
                    )
                    first = false
                } else {
                    if (contents.second != null) contents.second!!.setPadding(
                        contents.second!!.paddingLeft + (play.provider.getTextPaddingStartDp() * resources.displayMetrics.density).toInt(),
                        contents.second!!.paddingTop + (play.provider.getTextPaddingTopDp() * resources.displayMetrics.density).toInt(),
                        contents.second!!.paddingRight, contents.second!!.paddingBottom
                    )
                    if (contents.first != null) contents.first!!.setPadding(
                        contents.first!!.paddingLeft,
                        contents.first!!.paddingTop + (play.provider.getIconPaddingTopDp() * resources.displayMetrics.density).toInt(),
                        contents.first!!.paddingRight, contents.first!!.paddingBottom
                    )
                }

                // A paired entry adds nothing to the first column and reuses the previous slot
                // there. Every entry still adds its second view to the second column.
                // A type with no views adds nothing.
                if (!pauseIndices.contains(index)) contents.first?.let { xpView.addView(it) }
                contents.second?.let { localXpView.addView(it) }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Slide-in, hold and slide-out for the panel margin over the whole duration, with 200 ms each
     * way and the rest held. The caller passes isVertical as isLast, which keeps the panel in once
     * it arrives.
     */
    class SlideInterpolator(
        private val service: NotificationService,
        private val duration: Int, private val isLast: Boolean,
        layout: RelativeLayout, play: TimePlay, topMargin: Int, badgeIndex: Int
    ) : Interpolator {
        override fun getInterpolation(input: Float): Float {
            return service.computeEase(
                200f, duration - 200 - 200f, 200f,
                input, isLast
            )
        }
    }

    /**
     * Sends the icon column through computeProgress in overlay mode, which uses visibleCount and
     * pauseIndices instead of the entry count.
     */
    class PaddingInterpolator(
        private val service: NotificationService, duration: Int,
        private val play: TimePlay, view: View, maxPadding: Int, badgeIndex: Int
    ) : Interpolator {
        override fun getInterpolation(input: Float): Float {
            return service.computeProgress(input, true, play.provider.getEntryDurationMs())
        }
    }

    /**
     * Used with removeAll, where true drops the entry. Only types 0, 2 and 3 can be dropped, when
     * their added amount is zero or less.
     */
    class RemovableNotiFilter(
        private val stats: PlayerStats, list: ArrayList<Int>,
        private val playerStats: PlayerStats
    ) : (Int) -> Boolean {
        /**
         * With addedGameXp 0, [0, 1, 2] becomes [1, 2] before any counting.
         */
        override fun invoke(type: Int): Boolean {
            return (type == 0 && stats.addedGameXp <= 0) ||
                    (type == 2 && stats.addedGameLevelUnits <= 0) || (type == 3 && playerStats.addedPlayerXp <= 0)
        }
    }

    // Rises to 1 over the fade-in part, holds at 1, then falls back over the fade-out part unless isOverlay is set
    private fun computeEase(
        fadeInDuration: Float,
        holdTime: Float,
        fadeOutDuration: Float,
        input: Float,
        isOverlay: Boolean
    ): Float {
        // The ratios turn phase lengths into fractions of the input. With 200, 2500 and 200 (2900
        // in all), fade-in ends at 0.069 and the hold at 0.931; input 0.0345 gives 0.5 on the way
        // in, and 0.9655 gives 0.5 on the way out.
        val fadeInRatio = fadeInDuration / (fadeInDuration + holdTime + fadeOutDuration)
        val holdRatio =
            (fadeInDuration + holdTime) / (fadeInDuration + holdTime + fadeOutDuration)

        return when {
            input < fadeInRatio -> input / fadeInDuration * (fadeInDuration + holdTime + fadeOutDuration)
            // isOverlay stops the fall, so from the end of the fade-in the result stays 1.
            input < holdRatio || isOverlay -> 1f
            else -> (1f - input) * (fadeInDuration + holdTime + fadeOutDuration) / fadeOutDuration
        }
    }

    /**
     * Maps animator input to a scroll fraction: a transition value first, then a held display
     * value, and 1 when neither helper matches. The timeline length follows the same formula as
     * totalDuration in onStartCommand.
     */
    private fun computeProgress(
        input: Float, isOverlay: Boolean, entryDuration: Int
    ): Float {
        val totalDuration =
            notificationCount * entryDuration + (notificationCount - 1) * 500 + 200 + 200

        return when {
            input < 200 / totalDuration -> 0f

            // Each helper returns -1 outside its windows; a helper that matches is called twice.
            inverseProgress(input, isOverlay, entryDuration) >= 0 ->
                inverseProgress(input, isOverlay, entryDuration)

            progressFraction(input, isOverlay, entryDuration) >= 0 ->
                progressFraction(input, isOverlay, entryDuration)

            else -> 1f
        }
    }

    // Progress while sliding between two consecutive notifications, -1 outside of any slide
    private fun inverseProgress(
        input: Float, isOverlay: Boolean, entryDuration: Int
    ): Float {
        // Overlay mode spreads the scroll over icon slots instead of entries.
        val activeCount = if (isOverlay) visibleCount else notificationCount

        val denominator = activeCount - 1f

        val totalDuration =
            notificationCount * entryDuration + (notificationCount - 1f) * 500 + 200f + 200f

        // The input is scaled back to milliseconds so that it can be compared with the window
        // bounds below.
        val normalizedTime = input * totalDuration

        // Transition i runs from the end of display i - 1 to the start of display i. With 3 entries
        // of 1000 ms (4400 ms total), transition 1 spans 1200 to 1700 ms. At 1450 ms it returns 0 +
        // 0.25 = 0.25 of the full scroll.
        for (i in 1 until notificationCount) {
            // Each transition lasts 500 ms, the gap between two display windows.
            val triggerStart =
                (i - 1) * 500 + i * entryDuration + 200
            val triggerEnd = i * entryDuration + i * 500 + 200

            val rangeStart = triggerStart.toFloat()
            val rangeEnd = triggerEnd.toFloat()

            if (normalizedTime > rangeStart && normalizedTime < rangeEnd) {
                val normalizedStart = rangeStart / totalDuration
                val normalizedEnd = rangeEnd / totalDuration

                // Paired entries before this transition move the icon slot index down.
                val pauseOffset = if (isOverlay) countPausesBefore(i) else 0

                val startIndex = (i - 1 - pauseOffset) / denominator
                val endIndex = (i - pauseOffset) / denominator

                val deltaIndex = endIndex - startIndex
                val deltaTime = normalizedEnd - normalizedStart

                // A transition into a paired entry keeps the icon column on its current slot.
                // Example, [0, 1, 2] in overlay mode: transition 1 holds at 0, and transition 2,
                // with one pause before it, moves from 0 to 1.
                return if (isOverlay && pauseIndices.contains(i)) {
                    startIndex
                } else {
                    // The value is linear in input between the two slot fractions over the
                    // transition's span.
                    startIndex + (input - normalizedStart) * deltaIndex / deltaTime
                }
            }
        }

        return -1f
    }

    // Progress while a notification is displayed, -1 outside of any display window
    fun progressFraction(
        input: Float, isOverlay: Boolean, entryDuration: Int
    ): Float {
        val totalDuration =
            notificationCount * entryDuration + (notificationCount - 1f) * 500 + 200f + 200f

        val normalizedTime = input * totalDuration

        for (i in 0 until notificationCount) {
            // Display window i starts at 200 + i * (entryDuration + 500). It is widened by 100 ms on
            // each side so the held value covers the gaps at transition edges.
            val windowStart =
                200 + i * (entryDuration + 500)

            if (normalizedTime > windowStart - 100 &&
                normalizedTime < windowStart + entryDuration + 100
            ) {
                // Counting pauses up to and including i keeps a paired entry on its partner's
                // slot. For [0, 1, 2], overlay mode returns 0 in window 1 and 1 in window 2, while
                // the text mapping returns 0.5 and 1.
                val pauseOffset = if (isOverlay) countPausesBefore(i + 1) else 0

                val numerator = i - pauseOffset
                val denominator = (if (isOverlay) visibleCount else notificationCount) - 1f

                return numerator / denominator
            }
        }

        return -1f
    }


    /**
     * Counts the paired indices below index, which places an entry among the distinct icon slots.
     */
    private fun countPausesBefore(index: Int): Int {
        var count = 0
        for (i in 0 until index) {
            if (pauseIndices.contains(i)) count++
        }
        return count
    }

    companion object {
        // Notification types that share one slot when they follow each other
        private val adjacentGroups = listOf(
            listOf(0, 1),
            listOf(3, 4),
            listOf(8, 9),
            listOf(10, 11)
        )
        /**
         * Set while entry views are built and read by the frame listeners; as a companion field it
         * outlives any one service instance.
         */
        var notificationAnimation: LottieAnimationView? = null
    }
}
