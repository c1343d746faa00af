package app.rewards.ledger

import android.content.Context
import android.util.Size
import app.syroren.streak.SyroRenManager
import app.image2.ImageBase
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User

object TopBarButtons {
    // 0: daily play streak, 1: reward ledger
    fun buttonTypes(): List<Int> {
        return listOf(
            0,
            1
        )
    }

    fun layoutResId(): Int {
        return R.layout.telvolio_top_bar
    }

    /**
     * Returns null for any type not listed in buttonTypes(), so callers must handle a missing
     * button.
     */
    fun createButton(context: Context, type: Int, localUser: User): TopBarButtonParams? {
        return when (type) {
            // Only the streak button sets imageSize, at 21 by 24.
            0 -> {
                val count = SyroRenManager.getStreakCount(context, localUser, true)
                return TopBarButtonParams(
                    imageUrl = "https://assets.example/assets/tp/telvolio/images/SyroRenFlame" + ImageBase.ImageFormat.SVG.value,
                    textColor = TelvoLio.getColors().topBarTabText,
                    text = count.toString(),
                    layoutId = R.layout.telvolio_dropdown_syroren,
                    imageSize = Size(21, 24)
                )
            }

            1 -> return TopBarButtonParams(
                imageUrl = if (TelvoLio.getCurrencyIcon().isNotEmpty() && !TelvoLio
                        .getCurrencyIcon().contains("DefaultCurrencyIcon")) TelvoLio.getCurrencyIcon() else
                    "https://assets.example/assets/tp/telvolio/images/RewardWallet" + ImageBase.ImageFormat.PNG.value,
                textColor = TelvoLio.getColors().topBarTabText,
                text = TelvoLio.getSessionCurrencyBalance().toString(),
                layoutId = R.layout.telvolio_dropdown_rewardledger
            )

            else -> return null
        }
    }
}
