/*
 * Forwards every touch on the keep-playing info button to the holder's card, so the card gets the
 * gesture as its own. A one-shot click listener is set on the card only for ACTION_UP and cleared
 * for every other action. The listener is installed before the event is forwarded, so the click
 * raised by that up already sees it.
 */
package app.mixlist.holders2

import android.view.MotionEvent
import android.view.View
import app.prefs.OneTimeClickListener
import app.util.logEvent
import com.brinetia.telvolio.gamedetails.GameDetails
import com.brinetia.loyaltyplaymixlist.data.Game

class GameInfoTouchListener(
    private val holder: KeepPlayingViewHolder,
    private val game: Game
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val motionAction = event.action
        if (motionAction == MotionEvent.ACTION_UP) { //has to be up somewhere

            holder.card.setOnClickListener(OneTimeClickListener {
                v.context.logEvent("KEEP_PLAYING_CARD_CLICK", holder.item?.toBundle())
                GameDetails.start(v.context, game)
                // The timestamp is written after the details screen is started.
                game.userLastSaw = System.currentTimeMillis()
            })
        } else {
            holder.card.setOnClickListener(null)
        }

        holder.card.onTouchEvent(event)
        // Consuming every event keeps the whole gesture coming to this listener.
        return true
    }
}
