package com.brinetia.common.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.telvolio.R
import ui.drawing.SafeBitmapDrawable
import ui.drawing.ShrinkRunnable
import ui.drawing.ShrinkView

/**
 * A [ConstraintLayout] subclass that can be shrunk and released with a given setup and animation
 *
 */
open class ShrinkableConstraintLayout : ConstraintLayout, ShrinkView {

    /* Shadow Attributes */
    var originalElevation = 0f                          // Layout's original shading, 0 as default

    /** Corner radius used for the rounded outline. */
    var cornerRadius = 0f

    /* Layout, show and animation changes */
    internal var originalWidth = 0                       // Original layout width
    internal var originalHeight = 0                      // Original layout height
    internal var marginLeft = 0                          // Original start margin
    internal var marginRight = 0                         // Original end margin
    internal var marginTop = 0                           // Original top margin
    internal var marginBottom = 0                        // Original bottom margin

    /* Touch state */
    private var touchX = 0                              // Screen x of the view when the touch started
    private var touchY = 0                              // Screen y of the view when the touch started
    /** True once the current touch has moved out of the view's bounds. */
    var movedOff = false
    /** True once the current touch has been released or cancelled. */
    private var touchFinished = false

    /** If true, the image is made visible again on every press. */
    var removeImageOnCancel = false
    /** If true, the layout is unshrunk when the touch is cancelled. */
    var unshrinkOnCancel = true
    /** Delay before the release runnable is posted. */
    var resizeDelay: Long = 0
    /** View to be shrunk. If none is set, this own layout will be shrunk. */
    var shrinkView: ViewGroup? = null
    var dimOff = false
    /** Listener for when the animation ends. */
    var onAnimationEndListener: (() -> Unit)? = null
    /** Listener for when the animation starts. */
    var onAnimationStartListener: (() -> Unit)? = null
    /** Extra listener for when the view is released without a click. */
    var onNoClickListener: (() -> Unit)? = null
    /** Extra listener, either from a Cancel Touch action, or Move Out touch action. It happens before resetting. */
    var onCancelListener: (() -> Unit)? = null

    /** If true, the image is not recreated once it has been loaded. */
    var neverRemoveImage = false
    /** Indicates if the image is or not created. */
    private var imageLoaded = false

    /** Touch listeners notified of every touch event. */
    internal val touchListeners: MutableList<OnTouchListener> = mutableListOf()

    /** Listener invoked after every layout pass. */
    var layoutListener: (() -> Unit)? = null

    /** Image holding a snapshot of the shrunk view. */
    var mImageView: ImageView = ImageView(context)

    /** Current value of the [shrinkAnimator]. */
    internal var shrinkScale = 1f

    /** Animator for the shrink effect. */
    internal var shrinkAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /** Current value of the [growAnimator]. */
    internal var growScale = 1f

    /** Animator for the growing effect. */
    internal var growAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /** Current value of the [pressAnimator]. */
    internal var pressScale = 1f

    /** Animator for the press effect. */
    internal var pressAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /** Handler that posts and delays the shrink runnables. */
    private val handler: Handler = Handler()


    /**
     * Implementation of the constructor
     *
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {

        // Read and set associated layout attributes
        if (attrs != null)
            // Without attributes, cornerRadius stays 0 and no outline provider is set.
            readAttributes(attrs)

    }


    /**
     * Reads values from styleableAttributes defined in res/attrs and assigns them to their respective properties.
     *
     * @param attrs attribute set.
     */
    private fun readAttributes(attrs: AttributeSet) {

        // Read properties
        val set = context.theme.obtainStyledAttributes(attrs, R.styleable.CommonShrinkable, 0, 0)

        // The finally block recycles the TypedArray even on the early return below.
        try {

            // Forward to check if this is supported
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                // Below API 21, elevation and outline providers are unavailable, so every
                // attribute is ignored.
                return

            // First assign shadow depths
            if (set.getBoolean(R.styleable.CommonShrinkable_commonShrinkShadow, false))
                // Takes the elevation already applied by the super constructor, only when the
                // shadow flag is set; otherwise originalElevation stays 0.
                originalElevation = elevation

            // Assign corner radius
            cornerRadius = set.getDimension(R.styleable.CommonShrinkable_commonCornerRadius, -1f)

            // -1 is the default for a missing attribute, so a missing radius leaves cornerRadius
            // at -1 and adds no outline. A radius of 0 still installs a plain rectangle.
            if (cornerRadius >= 0f)
                outlineProvider = object: ViewOutlineProvider(
                ) {
                    override fun getOutline(view: View?, outline: Outline?) {
                        // Uses this layout's current size each time the outline is queried. It
                        // shapes the elevation shadow, and clips only if clipToOutline is set.
                        outline?.setRoundRect(0, 0, width, height, cornerRadius)
                    }
                }

        } finally {

            // Properly recycle TypedArray definitions
            set.recycle()

        }

    }


    /**
     * Notifies the [layoutListener] after every layout.
     *
     * @see [View.onLayout]
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // Call for the very basics... just in case
        super.onLayout(changed, left, top, right, bottom)

        // Runs after super has positioned the children, so the listener sees the final layout.
        layoutListener?.invoke()

    }


    /**
     * Shrinks on press and releases on up, cancel or move out, notifying the registered touch listeners first.
     *
     * @see [View.onTouchEvent]
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // First, verify if no touch operations must be performed
        if (!isEnabled || !isClickable)
            // A disabled or non-clickable layout neither shrinks nor notifies its touch listeners.
            return false

        // Special case: execute previous registered listeners
        for (listener in touchListeners)
            // Listeners see every event before the shrink handling, and their return values are
            // ignored.
            listener.onTouch(this, event)

        // A null event matches no branch and still returns true.
        when (event?.action) {

            // Down touch: start the shrink, and prepare images
            MotionEvent.ACTION_DOWN -> {

                // Obtain the view's position on screen
                val coord = IntArray(2)
                // The screen position taken here is the reference for the ACTION_MOVE bounds
                // check.
                getLocationOnScreen(coord)
                touchX = coord[0]
                touchY = coord[1]

                // Reset additional flags
                movedOff = false
                touchFinished = false

                // Special case: read layout parameters once
                if (originalWidth == 0) {

                    // First, obtain layout params
                    val params = layoutParams

                    // Finally, obtain original dimensions
                    originalWidth = measuredWidth
                    // Captured only once, on the first press with a non-zero measured width; a
                    // zero width is retried on the next press.
                    originalHeight = measuredHeight

                    // Assign original margin values
                    if (params is MarginLayoutParams) {

                        // Only MarginLayoutParams carry margins; with other params the margins
                        // stay 0.
                        marginLeft = params.leftMargin
                        marginRight = params.rightMargin
                        marginTop = params.topMargin
                        marginBottom = params.bottomMargin

                    }

                }

                // Second, show the image again if the choice requires it
                if (removeImageOnCancel)
                    mImageView.visibility = VISIBLE

                // Only add the image if it has never been added
                if (mImageView.parent == null) {

                    // Get shrinkable view or this, as destination
                    (shrinkView ?: this).addView(mImageView) // Put image at the end

                    // Special case: adjust image sizes after adding
                    val mp = mImageView.layoutParams as MarginLayoutParams
                    // The cast requires the target to hand out MarginLayoutParams, as
                    // ConstraintLayout does. Matching the parent makes the snapshot cover the
                    // whole target.
                    mp.width = LayoutParams.MATCH_PARENT
                    mp.height = LayoutParams.MATCH_PARENT

                    // Finally, assign the layout parameters
                    mImageView.layoutParams = mp
                    // Keeps the overlay from taking clicks or focus away from the layout.
                    mImageView.isClickable = false
                    mImageView.isFocusable = false

                }

                // Special case: must not reset if, at least once, the image has been created
                if (!imageLoaded || !neverRemoveImage) {

                    // Be as efficient as possible on realization, preventing unwanted behaviours on concurrent changes
                    try {

                        // Get destination view
                        val view: ViewGroup = shrinkView ?: this

                        // Enable the drawing cache to snapshot the view
                        view.isDrawingCacheEnabled = true

                        // Set the drawable only if it's ready
                        mImageView.setImageDrawable(SafeBitmapDrawable(view.resources, view.drawingCache))

                        // If the above code is superseded properly, then the cached view was correctly obtained
                        imageLoaded = true

                    } catch (ise: IllegalStateException) {

                        // Print the failure and keep going
                        println("$ise")

                    }

                }

                // Finally, hide everything else other than the image, if shrinking this layout
                if (shrinkView == null)
                    (0 until childCount)
                        .map { getChildAt(it) } // First, create a basic children collection
                        .filter { it != mImageView && it?.visibility == VISIBLE } // Then, filter all visible but image
                        .forEach { it.visibility = INVISIBLE } // Lastly, hide all remaining visible views

                // Perform the shrink
                handler.post(createShrinkRunnable(this, 0.97f, true, true, false))

                // After a while, assign a delayed listener, if the choice requires it, to execute an extra listener
                if (isLongClickable)
                    // Fires resizeDelay + 500 ms after the press, e.g. 600 ms for a 100 ms delay.
                    // An earlier up, move-out or reset clears it with the handler's other
                    // callbacks.
                    handler.postDelayed(object: Runnable {

                        override fun run() {

                            // Make sure to release and run a long press click
                            touchFinished = true
                            // Drops the still-queued press shrink and anything else pending, so
                            // only the long-click release below runs.
                            handler.removeCallbacksAndMessages(null)

                            // Release with the long click flag set
                            if (resizeDelay == 0L)
                                // Here the fifth argument is startImmediatelyLongClick (true),
                                // forcedRefresh is false and clearFlags is true. This differs from
                                // the order createShrinkRunnable takes.
                                handler.post(ShrinkRunnable(this@ShrinkableConstraintLayout, 1f, true, false, true, true))
                            else handler.postDelayed(ShrinkRunnable(this@ShrinkableConstraintLayout, 1f, true, false, true, true), resizeDelay)
                        }

                    }, resizeDelay + 500)

            }

            // Move touch: if the touch has moved out a reasonable region, then reset the image
            MotionEvent.ACTION_MOVE -> {

                // Check if the view is out bounds
                val vx = event.rawX
                val vy = event.rawY
                // Compares raw screen coordinates with the view's screen rectangle from the press.
                // For a view at x=100 and 200 wide, the touch is out when rawX < 100 or rawX >
                // 300. Moves inside, or after the touch ended, return false.
                val outBounds = vx < touchX || vx > (touchX + measuredWidth) || vy < touchY || vy > (touchY + measuredHeight)

                // Terminate touch if the move operation has performed on bounds
                if (outBounds && !movedOff && !touchFinished) {

                    // Assign flags
                    movedOff = true
                    // Both flags make the cancel listener and reset run once per touch, and make
                    // the later ACTION_UP a no-op.
                    touchFinished = true

                    // Extra listener
                    onCancelListener?.invoke()

                    // Execute release that removes the shrinking result
                    resetShrink()

                } else return false

            }

            // Up touch: return to original view
            MotionEvent.ACTION_UP -> {

                // Check safe conditions before releasing the shrink
                if (!touchFinished) {

                    // Mark the finished state
                    touchFinished = true

                    // Drop any pending runnables
                    handler.removeCallbacksAndMessages(null)

                    // Run a delayed post operation
                    if (resizeDelay == 0L)
                        // Unlike resetShrink, this release passes forcedRefresh as true.
                        handler.post(createShrinkRunnable(this, 1f, true, true, true, false))
                    else handler.postDelayed(createShrinkRunnable(this, 1f, true, true, true, false), resizeDelay)

                }

            }

            // Cancel touch
            MotionEvent.ACTION_CANCEL -> {

                // When unshrinkOnCancel is false, a cancel leaves the shrink in place and keeps
                // any pending long-press runnable queued.
                if ( unshrinkOnCancel && !touchFinished) {

                    // Set flag as finished
                    touchFinished = true

                    // Extra listener
                    onCancelListener?.invoke()

                    // Run the release, or delay it
                    resetShrink()

                }

            }

        }

        // Handled touches never reach super's method
        return true

    }


    /**
     * Converts the desired value into dimension to be applied as shadow depth.
     *
     * @param depth: the desired shadow depth.
     */
    fun setShadow(@DimenRes depth: Int) {

        // Do not apply shadow
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            return

        // Check whether to add shadow or not
        val d = if (depth == NONE) 0f else resources.getDimension(depth)

        // Set the depths directly
        originalElevation = d
        // NONE is 0, which is never a valid resource id, so it can mean "no shadow". Both values
        // receive the same dimension.
        elevation = if (depth != NONE) resources.getDimension(depth) else 0f

    }


    /**
     * Posts the release runnable on the [handler], after [resizeDelay] if one is set.
     */
    override fun resetShrink() {

        // Removes the queued press shrink and long-press runnable, so only this release runs.
        handler.removeCallbacksAndMessages(null)

        // Run the release, or delay it
        if (resizeDelay == 0L)
            // The release is created with clearFlags true and forcedRefresh false.
            handler.post(createShrinkRunnable(this, 1f, true, true, false))
        else handler.postDelayed(createShrinkRunnable(this, 1f, true, true, false), resizeDelay)

    }


    /**
     * Intercepts child touch events. Only used for triggering shrink effects.
     *
     * @see [ViewGroup.onInterceptTouchEvent]
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Always intercepting sends every gesture to onTouchEvent, so children never receive
        // touches.
        return true
    }


    /**
     * createShrinkRunnable takes clearFlags fourth but passes it last to ShrinkRunnable, after
     * forcedRefresh and startImmediatelyLongClick.
     */
    companion object {

        /** Value meaning no shadow depth. */
        const val NONE = 0


        /**
         * Creates the runnable that animates [shrinkable] towards [scaleDestination].
         *
         * @param shrinkable: layout to reference inside the runnable.
         * @return the specific runnable to self-manage this layout.
         */
        private fun createShrinkRunnable(shrinkable: ShrinkableConstraintLayout,
                                         scaleDestination: Float,
                                         alphaWanted: Boolean,
                                         clearFlags: Boolean,
                                         forcedRefresh: Boolean,
                                         startImmediatelyLongClick: Boolean = false): Runnable {

            // Simple runnable creation
            return ShrinkRunnable(
                shrinkable, scaleDestination, alphaWanted, forcedRefresh, startImmediatelyLongClick, clearFlags
            )
        }

    }

}
