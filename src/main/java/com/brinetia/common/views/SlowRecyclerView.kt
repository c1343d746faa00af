package com.brinetia.common.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView extension class that flings in a slower fashion.
 *
 */
class SlowRecyclerView : RecyclerView {

    /** Factor dividing the fling velocities. */
    private var factor = 4

    /** If false, smooth scrolling is ignored. */
    var enableSmoothScroll: Boolean = false


    /**
     * Implementation of the constructor
     *
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)


    /**
     * Sets the factor dividing the fling velocities.
     *
     */
    fun setFactor(factor: Int) {
        this.factor = factor
    }


    /**
     * Slows the fling down by [factor].
     *
     */
    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        // Integer division truncates: with factor 4, a velocity of 1000 becomes 250 and anything
        // below 4 becomes 0. A factor of 0 throws ArithmeticException.
        return super.fling(velocityX / factor, velocityY / factor)
    }


    /**
     * Only smooth scrolls when [enableSmoothScroll] is set.
     *
     */
    override fun smoothScrollBy(dx: Int, dy: Int) {
        // When disabled, the call is silently dropped and no scroll happens.
        if (enableSmoothScroll) super.smoothScrollBy(dx, dy)
    }

}
