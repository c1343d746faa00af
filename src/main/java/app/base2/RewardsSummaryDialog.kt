package app.base2

import android.content.Context
import android.util.Size
import app.image2.ImageLoader
import app.prefs.SpanFormatter
import com.brinetia.telvolio.R

/**
 * Summarizes the rewards of a play session, followed by the reward ledger activity warning.
 */
class RewardsSummaryDialog(
    context: Context,
    clientGameName: String,
    currencyName: String,
    currencyIconUrl: String,
    playDurationMinutes: Int
) : GenericDialog(
    context,
    "REWARDS_SUMMARY",
    context.getString(R.string.telvolio_rewards_summary_dialog_title),
    SpanFormatter.fillPlaceholder(
        context.getString(R.string.telvolio_rewards_summary_dialog_message),
        playDurationMinutes.toString()
    ) + SpanFormatter.fillPlaceholders(context.getString(R.string.telvolio_reward_ledger_activity_warning), listOf(currencyName, clientGameName)),
    context.getString(R.string.telvolio_awesome),
    messageIconUrl = currencyIconUrl,
    imageUrl = ImageLoader.imageUrl("RewardBox"),
    size = Size(223, 133),
    boldParts = listOf(playDurationMinutes.toString())
)
