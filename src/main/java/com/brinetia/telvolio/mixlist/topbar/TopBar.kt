/*
 * A ConstraintLayout that fills a row of top-bar buttons for the local user and slides a drop-down
 * tray in and out beneath them. setUpTopBar binds each button type through bindButton into
 * populateButton, which loads the icon, sets and fits the label, and wires a click that puts that
 * button's drop-down into the tray. Tray motion goes through animateTray, which animates the
 * tray's bottom margin and the background alpha. trayState, trayMargin, selectedType and
 * activeDropDown are shared by the click handlers, toggleTray and the animator listener, and
 * buttonLayouts is resolved lazily by view id, so the child views must exist before it is first
 * read.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import app.util.logEvent
import app.image2.ImageLoader
import app.rewards.ledger.TopBarButtons
import app.rewards.ledger.TopBarController
import app.user.UserStore
import user.profile.UserProfileUpdater
import com.bumptech.glide.request.RequestOptions
import com.brinetia.common.views.ShrinkableConstraintLayout
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User
import com.brinetia.telvolio.views.FlingView

class TopBar(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    /**
     * The order of buttonTypes gives each button its index: the type at position i is drawn into
     * buttonLayouts[i] through indexOf.
     */
    private val buttonTypes = TopBarButtons.buttonTypes()
    /**
     * Pixel width each label may use. It is computed on the first populateButton call and then
     * reused; 0 means not yet computed.
     */
    private var buttonWidth: Int = 0
    /**
     * Lazy, so findViewById runs only after the children are inflated rather than during
     * construction.
     */
    private val buttonLayoutsLazy = lazy {

        val layouts = arrayListOf<ConstraintLayout>()
        for (index in 0..buttonTypes.size) {
            // Ids come from ButtonIdMapper, and ids with no matching view are skipped, so the list
            // can be shorter than the loop range.
            findViewById<ConstraintLayout>(buttonIdMapper.getButtonId(index))?.let {
                layouts.add(it)
            }
        }
        layouts
    }

    private val buttonLayouts by buttonLayoutsLazy

    /**
     * Type whose drop-down is shown or opening, or -1 for none. Only animateTray assigns it.
     */
    private var selectedType: Int = -1

    /**
     * Does nothing when no local user is stored. Otherwise it binds every button type, hides the
     * dim background, and lets a tap on the background or an upward fling on the tray close it
     * through toggleTray.
     */
    fun setUpTopBar(view: View) {
        val localUser = UserProfileUpdater.getLocalUser(view.context)
        localUser?.let { user ->
            buttonTypes.forEach {
                bindButton(it, user, view)
            }

            val trayBackground = view.findViewById<View>(R.id.telvolioTopBarTrayBackground)
            trayBackground?.visibility = View.GONE
            trayBackground.setOnClickListener { toggleTray(view) }
            view.findViewById<FlingView>(R.id.telvolioTopBarTray).onFlingUp = { toggleTray(view) }
        }

    }

    /**
     * Skips the button when createButton returns null or when the type is missing from buttonTypes
     * (index -1).
     */
    internal fun bindButton(buttonType: Int, localUser: User, topBar: View) {
        TopBarButtons.createButton(
            topBar.context,
            buttonType,
            localUser
        )?.let { buttonParams ->

            val buttonIndex = buttonTypes.indexOf(buttonType)

            if (buttonLayouts.size < buttonIndex || buttonIndex < 0)
                return

            populateButton(
                topBar,
                buttonLayouts[buttonIndex],
                buttonParams.imageUrl,
                buttonParams.textColor,
                buttonParams.text,
                buttonParams.layoutId,
                buttonParams.imageSize,
                buttonType
            )
        }
    }

    // The streak is shown on the button of type 0.
    fun getCurrentSyroRenStreak(): Int {
        val streakIndex = buttonTypes.indexOfFirst { it == 0 }
        val streakView: TextView = buttonLayouts[streakIndex].findViewById(R.id.telvolioTopBarItemNumber)
        // Reads the count back from the label the button displays, and a label that is not an
        // integer gives 0.
        return try {
            streakView.text.toString().toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * One animator is shared by all tray moves, and starting a new move cancels the running one.
     */
    private var animator: ValueAnimator? = null
    /**
     * Tray bottom margin in pixels: 0 is fully closed, and the open position is -335dp, which is
     * -1005 px at density 3.
     */
    private var trayMargin: Int = 0

    // 0 closed, 1 closing, 2 open, 3 opening
    private var trayState = 0

    private fun populateButton(
        topBar: View,
        button: ConstraintLayout?,
        imageUrl: String,
        @ColorInt textColor: Int,
        buttonText: String,
        clickView: Int,
        imageSize: Size?,
        type: Int
    ) {

        val imageView = button?.findViewById<ImageView>(R.id.telvolioTopBarItemImage)
        val textView = button?.findViewById<TextView>(R.id.telvolioTopBarItemNumber)
        val shrinkableLayout =
            button?.findViewById<ShrinkableConstraintLayout>(R.id.telvolioTopBarItemShrink)
        val tray = topBar.findViewById<ConstraintLayout>(R.id.telvolioTopBarTray)

        textView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                it,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
            // Resets the label to a fixed 16dp first, so the measurement below reflects the full
            // size rather than an earlier autosize.
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }

        imageView?.let {
            val requestOptions = RequestOptions()
            imageSize?.run {
                requestOptions.override(width, height)
            }
            ImageLoader.loadUrl(
                it,
                imageUrl,
                requestOptions
            )
        }

        textView?.let { item ->
            item.text = buttonText
            item.setTextColor(textColor)
            // measure(0, 0) uses UNSPECIFIED in both directions, so measuredWidth is the text's
            // natural unwrapped width.
            item.measure(0, 0)
            val widthOfTextToBeRendered = item.measuredWidth

            val context = item.context
            // The budget is the screen width split evenly per button, minus 45dp. For example,
            // 1080 px, 2 types and density 3 give 540 - 135 = 405 px.
            if (buttonWidth <= 0) {
                val displayMetrics = context.resources.displayMetrics
                val screenWidthPx: Int = displayMetrics.widthPixels
                val screenWidthPer = screenWidthPx / TopBarButtons.buttonTypes().size
                val reducedWidth = screenWidthPer - (45 * context.resources.displayMetrics.density).toInt()
                buttonWidth = reducedWidth

            }

            // Only text that would overflow switches to uniform autosize from 8 to 16 dp in 1dp
            // steps.
            if (widthOfTextToBeRendered >= buttonWidth) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    item,
                    8,
                    16,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP
                )
            }

            item.invalidate()
        }

        // Inflated once per button that has a drop-down, but attached only on click. attachToRoot
        // is false, so the tray only supplies layout params here.
        val view = if (clickView == 0) null else LayoutInflater.from(context)
            .inflate(
                clickView,
                tray,
                false
            )


        shrinkableLayout?.removeImageOnCancel = true

        // Only buttons with a drop-down layout id get a click handler.
        if (clickView != 0 && shrinkableLayout != null) {
            shrinkableLayout.setOnClickListener {
                // Clicks during opening or closing are ignored, so a move is never restarted
                // midway.
                if (isTrayMoving(this)) {
                    return@setOnClickListener
                }

                // Clicking the button whose drop-down is already selected closes the tray instead.
                if (this.selectedType == type) {
                    toggleTray(topBar)
                    return@setOnClickListener
                }

                // The previous drop-down is released and removed before the new one is attached,
                // so the tray holds a single drop-down.
                this.activeDropDown?.onDestroy()

                tray?.removeAllViews()

                val bundle = Bundle()
                bundle.putInt(
                    "DROP_DOWN",
                    type
                )
                logEvent(
                    context,
                    "DROP_DOWN_CLICK",
                    bundle
                )

                highlightButton(type)

                // The same view inflated above is re-added on every click of this button.
                tray?.addView(view)

                (view as? TopBarController)?.let { dropDown ->
                    dropDown.refresh()
                    activeDropDown = dropDown
                }
                // Starts sliding the tray toward -335dp with this type selected.
                animateTray(topBar, -335, type)
            }
        }
    }

    /**
     * Drop-down currently in the tray, when it implements TopBarController. It is kept so it can
     * be destroyed on a switch or on detach.
     */
    private var activeDropDown: TopBarController? = null

    /**
     * Stops a running tray animation and releases the drop-down when the bar leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
        activeDropDown?.onDestroy()
    }

    /**
     * Closing (1) and opening (3) count as moving.
     */
    private fun isTrayMoving(topBar: TopBar): Boolean {
        return when (topBar.trayState) {
            1, 3 -> true
            else -> false
        }
    }

    /**
     * Closes the tray and clears the dimming. It returns false and does nothing when the margin is
     * already 0 or a move is running, and returns true otherwise.
     */
    fun toggleTray(view: View): Boolean {
        if (trayMargin == 0 || isTrayMoving(this)) {
            return false
        }
        highlightButton(-1)
        animateTray(view, 0, -1)
        return true
    }

    private fun animateTray(
        topBar: View,
        endValue: Int,
        type: Int
    ) {
        // Returns early when the requested end equals the current margin, as when closing a tray
        // already at 0.
        if (endValue == trayMargin) {
            return
        }

        selectedType = type

        trayState = if (endValue == 0) {
            1
        } else {
            3
        }

        animator?.cancel()
        // Runs from the current margin to the target converted from dp to px. For example, -335 at
        // density 3 ends at -1005.
        animator = ValueAnimator.ofInt(
            trayMargin,
            (endValue * context.resources.displayMetrics.density).toInt()
        )

        animator?.duration = 300

        animator?.repeatCount = 0

        val tray: ConstraintLayout? = topBar.findViewById(R.id.telvolioTopBarTray)
        val trayBackground: View? = topBar.findViewById(R.id.telvolioTopBarTrayBackground)
        val layoutParams: ViewGroup.MarginLayoutParams? = tray?.layoutParams as? ViewGroup.MarginLayoutParams
        // Alpha is margin / maxMargin / 2, so a fully open tray gives 0.5, and a margin of -500
        // out of -1005 gives about 0.25.
        val maxMargin = (-335 * context.resources.displayMetrics.density).toInt()

        animator?.addUpdateListener { updatedAnimation ->
            trayMargin = updatedAnimation.animatedValue as Int
            trayBackground?.alpha = trayMargin.toFloat() / maxMargin.toFloat() / 2f
            layoutParams?.apply {
                bottomMargin = trayMargin
            }

            // Reassigning layoutParams requests a layout, so the new margin takes effect on each
            // frame.
            tray?.layoutParams = layoutParams
        }

        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // The state settles at the end: a margin of 0 hides the background and marks the tray
            // closed, and any other margin marks it open.
            override fun onAnimationEnd(animation: Animator) {
                if (trayMargin == 0) {
                    trayBackground?.visibility = View.INVISIBLE
                    trayState = 0
                } else {
                    trayState = 2
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // Made visible before the start so the background fades in while opening.
        trayBackground?.visibility = View.VISIBLE


        animator?.start()
    }

    /**
     * A type of -1 restores every button to full opacity. Otherwise the matching button stays
     * opaque and every other button dims to 0.35.
     */
    private fun highlightButton(type: Int) {
        val buttonIndex = buttonTypes.indexOf(type)
        val button = if (type < 0 || buttonTypes.size < type) {
            null
        } else {
            buttonLayouts[buttonIndex]
        }

        for (loopButton in buttonLayouts) {

            if (loopButton != button && type != -1) {
                loopButton.alpha = 0.35f
            } else {
                loopButton.alpha = 1.0f
            }
        }
    }

    companion object {
        private val buttonIdMapper = ButtonIdMapper()
    }

    class ButtonIdMapper {
        fun getButtonId(
            index: Int
        ): Int {
            // Indexes 0 and 1 map to the two button ids, and any other index falls back to the
            // first id.
            return when (index) {
                0 -> R.id.telvolioTopBarButton1
                1 -> R.id.telvolioTopBarButton2
                else -> {
                    R.id.telvolioTopBarButton1
                }
            }
        }
    }
}
