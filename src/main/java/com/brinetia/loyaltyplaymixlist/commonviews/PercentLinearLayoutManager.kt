package com.brinetia.loyaltyplaymixlist.commonviews

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Description: Linear Layout manager that gives a control over the size of cards on the screen
 */
class PercentLinearLayoutManager : LinearLayoutManager {
    /**
     * The fraction of the recycler's inner size that each child gets along the scroll axis.
     */
    private var ratio = 0.97f
    private var context: Context? = null

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {
        this.context = context
    }

    /**
     * Used when inflated from XML; the context gives the MATCH_PARENT branch its screen size.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.context = context
    }

    /**
     * Overwrites only the main-axis size. Sizes other than MATCH_PARENT use the recycler's size
     * minus padding, and MATCH_PARENT uses the screen size. For example, width 1080 with 40
     * padding on each side gives (1080 - 80) * 0.97 = 970.
     */
    fun applyPercentSize(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        when (orientation) {
            HORIZONTAL ->                 //height is always the same
                layoutParams.width = ((if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) width - paddingStart - paddingEnd else (context?.resources?.displayMetrics?.widthPixels
                    ?: 0) - paddingStart - paddingEnd) * ratio).toInt()
            VERTICAL ->                 //width is always the same
                layoutParams.height = ((if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) height - paddingTop - paddingBottom else (context?.resources?.displayMetrics?.heightPixels
                    ?: 0) - paddingTop - paddingBottom) * ratio).toInt()
        }
        return layoutParams
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val layoutParams = super.generateDefaultLayoutParams()
        return applyPercentSize(layoutParams)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(lp)
        return applyPercentSize(layoutParams)
    }

    override fun generateLayoutParams(c: Context?, attrs: AttributeSet?): RecyclerView.LayoutParams {
        val layoutParams = super.generateLayoutParams(c, attrs)
        return applyPercentSize(layoutParams)
    }

    /**
     * Allows to set the new percent ratio for the recycler view.
     *
     * @param ratio the percent how width or height of view will be changed
     */
    fun setRatio(ratio: Float) {
        this.ratio = ratio
    }
}
