package com.brinetia.telvolio.views.scroll

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * **TelvoLio** - ObservableWebView
 *
 * ___
 *
 * Custom WebView class which adds scroll observing capabilities
 *
 */
class ObservableWebView : WebView {

    /** Callback used to process the position of the scroll **/
    var onScrollChangedCallback: ScrollChangedCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onScrollChanged(currentHorizontalScroll: Int, currentVerticalScroll: Int, oldHorizontalScroll: Int, oldCurrentVerticalScroll: Int) {
        // The WebView handles the scroll first, then the callback sees the new offsets.
        super.onScrollChanged(currentHorizontalScroll, currentVerticalScroll, oldHorizontalScroll, oldCurrentVerticalScroll)

        // With no callback set, scrolling notifies nobody.
        onScrollChangedCallback?.onScrolled(currentHorizontalScroll, currentVerticalScroll, oldHorizontalScroll, oldCurrentVerticalScroll)
    }

    /**
     * **TelvoLio** - ScrollChangedCallback
     *
     * ___
     *
     * Callback to process position of the scroll
     *
     */
    interface ScrollChangedCallback {
        /**
         * l and t are the new horizontal and vertical offsets, and oldl and oldt the previous
         * ones, in the same order as onScrollChanged.
         */
        fun onScrolled(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
