/*
 * A WebChromeClient that calls onComplete when the WebView reports progress of 100.
 */
package app.loyalty.support

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressCallback constructor(private val onComplete: () -> Unit): WebChromeClient(){

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Only the exact value 100 triggers the callback, and each such report calls it again.
        if (newProgress == 100) {
            onComplete()
        }
    }
}
