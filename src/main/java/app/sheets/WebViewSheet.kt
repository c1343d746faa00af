/*
 * Shows a web page inside a bottom sheet dialog, with a title and a close button above it. Callers
 * must set title, url and anchor before the view is created, because onViewCreated reads them.
 * When the dialog is shown, the sheet is sized to a fraction of the screen height. The web view's
 * scroll callback stores the page offset in scrollY, and the sheet callback reads it while the
 * user drags. Hiding the sheet dismisses the dialog, and destroying it clears the one-time click
 * state for the host activity.
 */
package app.sheets

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.loyalty.support.ProgressCallback
import app.telvolio.launch.TelvoLioBaseActivity
import app.prefs.OneTimeClickListener
import app.util.createTintedDrawable
import app.util.logEvent
import app.util2.LocaleUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.LoaderView
import com.brinetia.telvolio.views.scroll.ObservableWebView
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * The layout comes from layoutResId, which the base dialog is expected to inflate before
 * onViewCreated runs.
 */
class WebViewSheet : BaseBottomSheetDialog() {

    override val layoutResId: Int = R.layout.telvolio_bottom_sheet_web_view

    /**
     * All three lateinit fields throw if they are read before being assigned, so they must be set
     * before the view is created.
     */
    lateinit var title: String
    lateinit var url: String
    /**
     * Used only on the localized path; an empty string means no fragment is appended to the URL.
     */
    lateinit var anchor: String
    /**
     * When true, url is treated as a path and wrapped into a built address; when false, url is
     * loaded exactly as given.
     */
    var localized: Boolean = false

    /**
     * Last vertical scroll offset of the page; 0 means the page is at its top.
     */
    private var scrollY = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val bottomSheet =
                (it as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.run {
                // If the context is gone the height falls back to 0. For example, a 2000 px tall
                // screen gives a peek height of 1700 px.
                val peekHeight =
                    ((context?.resources?.displayMetrics?.heightPixels ?: 0) * 0.85).toInt()
                this.peekHeight = peekHeight
                // The sheet's height is set equal to the peek height, so the collapsed sheet
                // already shows its full content area.
                bottomSheet.layoutParams.height = peekHeight
                bottomSheet.requestLayout()
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // Dragging while the page is scrolled keeps the sheet expanded
                        if (newState == BottomSheetBehavior.STATE_DRAGGING && scrollY > 0) {
                            state = BottomSheetBehavior.STATE_EXPANDED
                        }
                        // Swiping the sheet away only hides it, so the dialog is dismissed
                        // explicitly.
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            }
        }
        return dialog
    }

    override fun onDestroy() {
        // The base teardown runs first. Click state is reset only when the host is a
        // TelvoLioBaseActivity; any other context is skipped.
        super.onDestroy()
        (context as? TelvoLioBaseActivity)?.let { OneTimeClickListener.Registry.resetActivity(it) }
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen so the sheet's own height setting decides
        // how much is covered.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            view.background = it.createTintedDrawable(R.drawable.telvolio_background_corner_radius_10dp, TelvoLio.colors.background)
        }

        view.findViewById<View>(R.id.web_view_sheet_divider).apply {
            setBackgroundColor(TelvoLio.colors.divider)
        }

        view.findViewById<TelvoLioTextView>(R.id.web_view_sheet_x_button).apply {
            setTextColor(TelvoLio.colors.primaryText)
            setOnClickListener {
                this@WebViewSheet.context?.logEvent("WEBVIEW_BUTTON_SHEET_X_CLICK")
                dismiss()
            }
        }

        view.findViewById<TelvoLioTextView>(R.id.web_view_sheet_title).apply {
            setTextColor(TelvoLio.colors.primaryText)
            text = title
        }

        view.findViewById<ObservableWebView>(R.id.web_view_sheet_web_view).apply {
            // Records only the new top offset t; the horizontal values are ignored.
            onScrollChangedCallback = object : ObservableWebView.ScrollChangedCallback {
                override fun onScrolled(l: Int, t: Int, oldl: Int, oldt: Int) {
                    this@WebViewSheet.scrollY = t
                }
            }
        }.also { webView ->
            val loaderView = view.findViewById<LoaderView>(R.id.web_view_sheet_loader)
            if (localized) {
                webView.apply {
                    setBackgroundColor(TelvoLio.TRANSPARENT)
                    // The lambda given to ProgressCallback is the only place that hides the
                    // loader.
                    webChromeClient = ProgressCallback {
                        loaderView.hide()
                    }
                    settings.apply {
                        // Both settings are applied on this branch and on the other one, so either
                        // kind of page gets JavaScript and DOM storage.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                    }
                    webViewClient = WebViewClient()
                    // Builds the path from url, adds lang and lightTheme=true query values, and
                    // appends #anchor when anchor is set; for example, url "faq" with anchor "pay"
                    // ends in "faq?lang=…&lightTheme=true#pay".
                    loadUrl("https://portal.example/${this@WebViewSheet.url}?lang=${ LocaleUtil.getSupportedLanguage().takeIf { it != "en" } ?: "en" }&lightTheme=true${ if (anchor.isNotEmpty()) "#$anchor" else "" }")
                }
            } else {
                webView.apply {
                    setBackgroundColor(TelvoLio.TRANSPARENT)
                    webChromeClient = ProgressCallback {
                        loaderView.hide()
                    }
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                    }
                    webViewClient = WebViewClient()
                    // Here anchor and the language value are not used.
                    loadUrl(this@WebViewSheet.url)
                }
            }
            // The loader is shown after the load starts and stays visible until the progress
            // callback hides it.
            loaderView.show()
        }
    }

    override fun onViewDestroyed() {}

    companion object

}
