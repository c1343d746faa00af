/*
 * Lists the two top bar button types and builds the display parameters for each one. createButton
 * maps a type code to an icon, text colour, label and dropdown layout, and returns null for any
 * other code. Type 0 shows the current streak count, and type 1 shows the session currency
 * balance.
 */
package app.rewards.ledger

import android.content.Context
import android.util.Size
import app.image2.ImageLoader
import app.syroren.streak.SyroRenManager
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.user.User

object TopBarButtons {
    /**
     * Exposes the object as a static field so Java code can reach it as TopBarButtons.instance.
     */
    @JvmField val instance: TopBarButtons = this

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

    fun createButton(context: Context, type: Int, localUser: User): TopBarButtonParams? {
        return when (type) {
            0 -> {
                val count = SyroRenManager.getStreakCount(context, localUser, true)
                return TopBarButtonParams(
                    imageUrl = "https://assets.example/assets/tp/telvolio/images/SyroRenFlame" + ImageLoader.ImageFormat.SVG.value,
                    textColor = TelvoLio.colors.topBarTabText,
                    text = count.toString(),
                    layoutId = R.layout.telvolio_dropdown_syroren,
                    imageSize = Size(21, 24)
                )
            }

            1 -> return TopBarButtonParams(
                imageUrl = if (TelvoLio.currencyIcon.isNotEmpty() && !TelvoLio
                        .currencyIcon.contains("DefaultCurrencyIcon")) TelvoLio.currencyIcon else
                    "https://assets.example/assets/tp/telvolio/images/RewardWallet" + ImageLoader.ImageFormat.PNG.value,
                textColor = TelvoLio.colors.topBarTabText,
                text = TelvoLio.sessionCurrencyBalance.toString(),
                layoutId = R.layout.telvolio_dropdown_rewardledger
            )

            else -> return null
        }
    }
}
