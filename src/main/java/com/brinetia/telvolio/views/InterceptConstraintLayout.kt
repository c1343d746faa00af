/*
 * Passes every touch event that reaches this layout to an optional listener before the normal
 * dispatch, without consuming or changing the event.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

open class InterceptConstraintLayout : ConstraintLayout {
    var dispatchTouchEventListener: ((ev: MotionEvent) -> Unit)? = null
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    /**
     * The listener sees every event, including those a child then handles, and the result still
     * comes from super, so the listener cannot stop dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        dispatchTouchEventListener?.invoke(ev)
        return super.dispatchTouchEvent(ev)
    }
}
