/*
 * Hosts a WebView with a LoaderView overlay, both inflated from one layout. loadUrl configures the
 * WebView, starts loading and shows the loader, and a ProgressCallback hides the loader again.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import app.loyalty.support.ProgressCallback
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

public class TelvoLioWebView : ConstraintLayout {
    /**
     * Lazy so the lookup happens on first use, after the constructor has inflated the layout that
     * contains the loader.
     */
    private val loaderLazy = lazy { findViewById<LoaderView>(R.id.telvolio_web_view_loader) }
    private val loader by loaderLazy

    public constructor(context: Context) : super(context) {
        inflateLayout(context)
    }

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context)
    }

    public constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.telvolio_web_view, this, true)
    }

    fun loadUrl(url: String) {
        findViewById<WebView>(R.id.telvolio_web_view)
            .apply {
                setBackgroundColor(TelvoLio.TRANSPARENT)
                // Hides the loader once the page has loaded
                webChromeClient = ProgressCallback { loader.hide() }
                // JavaScript and DOM storage are enabled for every page loaded here. A plain
                // WebViewClient keeps link navigation inside this WebView.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient()
                loadUrl(url)

                // Shown once loading has started. All settings are applied again on every call.
                loader.show()
            }
    }

    @Suppress("unused")
    fun hideLoader() {
        loader.hide()
    }
}
