/*
 * A pressable text button that, on touch down, hides itself behind an image snapshot taken from
 * its own drawing cache and posts a ShrinkRunnable aiming at scale 0.97, then posts one aiming at
 * 1 on release or cancel. Only the release posts it with clickWhenDone set. Pressed, normal and
 * disabled backgrounds are tinted when they are assigned. The first press also records the
 * button's size and margins and places a square spinner ImageView in the parent. Clicks pass
 * through a wrapper that startLoading locks and resetState unlocks.
 */
package com.brinetia.telvolio.views.pressable

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView
import app.network.loyalty.ServiceHolder
import app.ui.animation.ShrinkRunnable
import ui.drawing.SafeBitmapDrawable
import ui.drawing.ViewCallback
import app.util.getLoadSpinner

open class ShrinkableButton : TelvoLioTextView, ViewCallback {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    companion object {
        // Wraps the drawable so that the given tint can be applied to it
        private fun wrapTint(drawable: Drawable?, tint: Int?): Drawable? {
            // A null drawable gives null, and a null tint leaves the wrapped drawable untinted.
            return drawable?.let {
                DrawableCompat.wrap(it).apply {
                    tint?.let { tintColor ->
                        DrawableCompat.setTint(this, tintColor)
                    }
                }
            }
        }
    }

    private var topInset = 0f
    private var bottomInset = 0f
    /**
     * The tint is applied when the drawable is assigned, so the matching tint must be set first;
     * changing a tint later does not retint a stored background.
     */
    var normalBackground: Drawable? = null; set(unwrappedDrawable) {
        field = wrapTint(unwrappedDrawable, normalTint)
    }
    var onClickBackground: Drawable? = null; set(unwrappedDrawable) {
        field = wrapTint(unwrappedDrawable, onClickTint)
    }
    var disabledBackground: Drawable? = null; set(unwrappedDrawable) {
        field = wrapTint(unwrappedDrawable, disabledTint)
    }
    @ColorInt var normalTint: Int? = null
    @ColorInt var onClickTint: Int? = null
    @ColorInt var disabledTint: Int? = null
    /**
     * Read by the click wrapper at click time, so locking also affects listeners registered
     * earlier.
     */
    internal var clickLocked = false
    var mAddLoad = false
    /**
     * Zero means no press has captured the size yet. The size is captured once, so later scaling
     * never overwrites it, and resetState checks the height before resetting the scale.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    internal val originalWidth get() = measuredWidth
    internal val originalHeight get() = measuredHeight
    internal var originalLeftMargin = 0
    internal var originalRightMargin = 0
    internal var originalTopMargin = 0
    internal var originalBottomMargin = 0
    /**
     * resetState restores this text after stopLoading has cleared it.
     */
    var mainString: String = ""
        set(value) {
            field = value
            setText(value)
        }
    private var spinnerSize = 30
    private var spinnerColor = TelvoLio.colors.buttonText
    /**
     * Rebuilt by updateSpinner, but mSpinView only receives it on the next stopLoading.
     */
    private var spinnerDrawable: Drawable? = context.getLoadSpinner(spinnerColor)
    val mSpinAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.telvolio_rotate)
    val mSpinView = ImageView(context)
    private val touchListeners : MutableList<View.OnTouchListener> = ArrayList()
    /**
     * Super's setOnClickListener also makes the view clickable, even for a null listener, because
     * a non-null wrapper is always installed.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { if (!clickLocked) listener?.onClick(it) }
    }

    /**
     * Always reads as null and ignores any value written to it.
     */
    final override var callback: ServiceHolder?
        get() = null
        set(value) {}

    internal var snapshotView = ImageView(context)
    private val handler = Handler()
    internal var currentScale = 1f
    internal var shrinkAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    internal var targetScale = 1f
    internal var releaseAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    init {
        mSpinAnimation.duration = 1000
        mSpinAnimation.interpolator = LinearInterpolator()
        mSpinView.scaleType = ImageView.ScaleType.CENTER_CROP
        setTypeface(typeface, Typeface.BOLD)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns before the touch listeners run, so a disabled or unclickable button leaves the
        // events to its parent.
        if (!isEnabled || !isClickable) return false
        touchListeners.forEach {
            it.onTouch(this, event)
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // First press only: record size and margins, then attach and lay out the spinner
                // once.
                if (measuredWidth == 0) {
                    val params = layoutParams
                    measuredWidth = getMeasuredWidth()
                    measuredHeight = getMeasuredHeight()
                    if (params is ViewGroup.MarginLayoutParams) {
                        originalLeftMargin = params.leftMargin
                        originalRightMargin = params.rightMargin
                        originalTopMargin = params.topMargin
                        originalBottomMargin = params.bottomMargin
                    }
                    if (mSpinView.parent == null) (parent as? ViewGroup)?.addView(mSpinView)
                    // Insets default to 10dp when none were set
                    val topView = (if (topInset == 0f) (context?.resources?.displayMetrics?.density ?: 0f) * 10f else topInset).toInt()
                    val bottomView = (if (bottomInset == 0f) (context?.resources?.displayMetrics?.density ?: 0f) * 10f else bottomInset).toInt()
                    val spinnerParams = mSpinView.layoutParams
                    // The spinner is a square whose side is the height minus both insets; for
                    // example, 120 - 20 - 20 gives 80x80.
                    spinnerParams?.height = measuredHeight - topView - bottomView
                    if (spinnerParams != null) spinnerParams.width = spinnerParams.height
                    if (spinnerParams is RelativeLayout.LayoutParams) {
                        spinnerParams.addRule(RelativeLayout.ALIGN_TOP, id)
                        spinnerParams.addRule(RelativeLayout.ALIGN_LEFT, id)
                        // Centres the spinner horizontally: a 300px button with an 80px spinner
                        // gives a left margin of 110.
                        spinnerParams.leftMargin = (measuredWidth - (spinnerParams.width))/2
                    } else if (spinnerParams is ConstraintLayout.LayoutParams) {
                        // Constraining all four sides to the button centres the spinner in both
                        // directions.
                        spinnerParams.topToTop = id
                        spinnerParams.bottomToBottom = id
                        spinnerParams.leftToLeft = id
                        spinnerParams.rightToRight = id
                    }
                    if (spinnerParams is ViewGroup.MarginLayoutParams) {
                        spinnerParams.bottomMargin = bottomView
                        spinnerParams.topMargin = topView
                    }
                    if(spinnerParams != null) mSpinView.layoutParams = spinnerParams
                }
                // Added once. It shares the button's layout params object, so it takes the same
                // size and position.
                if (snapshotView.parent == null) {
                    (parent as ViewGroup).addView(snapshotView)

                    //make snapshot same size and position as target
                    snapshotView.layoutParams = layoutParams
                    snapshotView.isClickable = false
                    snapshotView.isFocusable = false
                }
                visibility = View.INVISIBLE
                // The pressed background is set before buildDrawingCache, so the snapshot shows
                // the pressed look.
                onClickBackground?.let {
                    background = it
                    requestLayout()
                }
                // If the cache fails with IllegalStateException, the snapshot keeps its previous
                // image.
                try {
                    buildDrawingCache()
                    snapshotView.setImageDrawable(SafeBitmapDrawable(resources, drawingCache))
                } catch (ex: IllegalStateException) {
                }
                handler.post(ShrinkRunnable(this, 0.97f, clickWhenDone = false, startShrink = true,
                        startDim = true))
            }
            // A cancel returns the scale to 1 without a click and restores the normal background.
            MotionEvent.ACTION_CANCEL -> {
                resetScale()
                normalBackground?.let {
                    background = it
                    requestLayout()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Drops any pending press runnable so the release runnable is the one that runs.
                handler.removeCallbacksAndMessages(null)
                handler.post(ShrinkRunnable(this, 1f, clickWhenDone = true, startShrink = true,
                        startDim = true))
                normalBackground?.let {
                    background = it
                    requestLayout()
                }
            }
        }
        // Every event is consumed while the button is enabled and clickable, including moves.
        return true
    }

    fun startLoading() {
        // Only locks clicks and sets mAddLoad; the spinner appears when stopLoading runs.
        clickLocked = true
        mAddLoad = true
    }

    fun stopLoading() {
        // Acts only if startLoading ran since the last stopLoading or resetState. It clears the
        // text and spins the spinner, one linear turn per 1000ms, while clickLocked stays set.
        if (!mAddLoad) return
        mAddLoad = false
        text = ""
        mSpinView.setImageDrawable(spinnerDrawable)
        mSpinView.startAnimation(mSpinAnimation)
        isClickable = false
    }

    fun setSpinnerInsets(top: Int, bottom: Int) {
        // The stored inset is 10dp plus the extra pixels; for example, density 3 and top 6 give
        // 36. Because this is never zero, it overrides the default, but only if set before the
        // first press.
        topInset = (context?.resources?.displayMetrics?.density ?: 0f) * 10f + top
        bottomInset = (context?.resources?.displayMetrics?.density ?: 0f) * 10f + bottom
    }

    open fun resetScale() {
        handler.removeCallbacksAndMessages(null)
        handler.post(ShrinkRunnable(this, 1f, false, startShrink = true,
                startDim = true))
    }

    fun setSpinnerColor(@ColorInt color: Int) = updateSpinner(color, spinnerSize)
    fun setSpinnerSize(size: Int) = updateSpinner(spinnerColor, size)
    fun updateSpinner(@ColorInt color: Int, size: Int) {
        // Skips rebuilding when nothing changed. A colour of 0 or a size of 0 or less leaves that
        // value as it was.
        if (spinnerColor == color && spinnerSize == size) return
        if (color != 0) spinnerColor = color
        if (size > 0) spinnerSize = size
        spinnerDrawable = context.getLoadSpinner(spinnerColor)
    }

    open fun resetState(activateButton: Boolean) {
        mAddLoad = false
        // The scale is reset only after a press has captured the size, since before that nothing
        // has been shrunk.
        if (measuredHeight > 0) resetScale()
        // clickLocked is cleared in every case, but isClickable is restored only when
        // activateButton is true.
        clickLocked = false
        text = mainString
        mSpinAnimation.cancel()
        mSpinView.clearAnimation()
        mSpinView.setImageDrawable(null)
        if (activateButton) isClickable = true
    }

    fun applyNormalState() {
        // Changes clickability, background and text colour but leaves isEnabled alone;
        // onTouchEvent also ignores touches while isClickable is false.
        isClickable = true
        normalBackground?.let {
            background = it
        }
        setTextColor(TelvoLio.colors.buttonText)
        requestLayout()
    }

    fun applyDisabledState() {
        // The disabled background is swapped in only if one was assigned; otherwise the current
        // background stays.
        isClickable = false
        disabledBackground?.let {
            background = it
        }
        setTextColor(TelvoLio.colors.buttonTextDisabled)
        requestLayout()
    }
}
