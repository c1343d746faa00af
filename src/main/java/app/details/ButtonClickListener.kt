/*
 * Click listener that calls resetState(true) on the given button, whichever view was clicked.
 */
package app.details

import android.view.View
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton

class ButtonClickListener(private val button: GameDetailsButton) : View.OnClickListener {
    override fun onClick(v: View) {
        button.resetState(true)
    }
}
