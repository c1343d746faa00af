/*
 * Dialog dismiss listener that, when the button sits in a GameDetails screen, marks the pager's
 * details fragment as not stopped and restarts its video unless autoplay is suppressed.
 */
package app.details

import android.content.DialogInterface
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.telvolio.gamedetails.gameinfo.GameDetailsButton

class GameDetailsDismissListener(private val button: GameDetailsButton) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        val context = button.c
        // Any other context, a missing pager or a missing fragment makes dismissal a no-op.
        if (context is GameDetails) {
            val vp = context.viewPager
            if (vp != null) {
                val fragment = vp.gameDetailsFragment
                if (fragment != null) {
                    fragment.stopped = false
                    if (!fragment.suppressAutoplay) {
                        fragment.resumePlayback = false
                        fragment.playVideo(true, true)
                    }
                }
            }
        }
    }
}
