/*
 * Click listener that has the button load the game's tracking URL into the given WebView, then
 * calls the button's stopLoading.
 */
package app.details

import android.view.View
import android.webkit.WebView
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.loyaltyplaymixlist.data.Game

class WebViewClickListener(
    private val button: GameDetailsButton,
    private val webView: WebView,
    private val game: Game,
    private val url: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        button.loadTrackingUrl(webView, game, url)
        button.stopLoading()
    }
}
