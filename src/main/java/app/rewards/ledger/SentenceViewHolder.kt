/*
 * Shows a single message row. Each setMessage processes the text through EmojiCompat and reapplies
 * the text and divider colors.
 */
package app.rewards.ledger

import android.view.View
import androidx.emoji.text.EmojiCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

class SentenceViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {
    val messageView: TelvoLioTextView =
        view.findViewById(R.id.telvolio_item_sentence_message)

    fun setMessage(text: CharSequence) {
        // EmojiCompat must be initialized before get() is called, otherwise it throws.
        messageView.text = EmojiCompat.get().process(text)

        // styling
        messageView.setTextColor(TelvoLio.colors.secondaryText)
        itemView.findViewById<View>(R.id.telvolio_item_sentence_line)
            .setBackgroundColor(TelvoLio.colors.divider)
    }
}
