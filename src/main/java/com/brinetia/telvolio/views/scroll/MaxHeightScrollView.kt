/*
 * Limits how tall this ScrollView can measure, using a height read from XML once when the view is
 * built. onMeasure rewrites the incoming height spec before handing it to ScrollView. A limit of
 * zero or less leaves measuring unchanged.
 */
package com.brinetia.telvolio.views.scroll

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.brinetia.telvolio.R

/**
 * **TelvoLio** - MaxHeightScrollView
 *
 * ___
 *
 * Custom ScrollView that allows the maximum size of a scrollview to be defined
 *
 */
class MaxHeightScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    ScrollView(context, attrs, defStyleAttr) {

    /**
     * This stays -1 until init runs. A missing attribute reads as 0, which also turns the limit
     * off.
     */
    private var maxHeight: Int = -1

    init { context.theme.obtainStyledAttributes(attrs, R.styleable.TelvoLioMaxHeightScrollView, 0, 0).apply {
        try {
            maxHeight = getDimension(R.styleable.TelvoLioMaxHeightScrollView_telvolioMaxHeight, 0F).toInt()
        } finally {
            // Recycling in finally returns the TypedArray even if reading it throws.
            recycle()
        }
    }}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = if(maxHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    } else {
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec,
            when (View.MeasureSpec.getMode(heightMeasureSpec)) {
                // Takes the smaller of the parent's size and the limit. For example, a limit of
                // 300 with a parent offering 800 gives 300, while a parent offering 200 keeps 200.
                View.MeasureSpec.AT_MOST -> View.MeasureSpec.makeMeasureSpec(measuredHeight.coerceAtMost(maxHeight), View.MeasureSpec.AT_MOST)
                // With no size from the parent, the limit itself becomes the AT_MOST bound.
                View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
                View.MeasureSpec.EXACTLY -> View.MeasureSpec.makeMeasureSpec(measuredHeight.coerceAtMost(maxHeight), View.MeasureSpec.EXACTLY)
                else -> heightMeasureSpec
            }
        )
    }
}
