/*
 * Shows a screen explaining the user's reward balance and warning text, styled with the current
 * TelvoLio colors. onCreate sets the layout and fills it through refreshContent, and onResume
 * calls refreshContent again so colors and the balance are reapplied each time the screen comes
 * back to the front. refreshContent always tints the background, title, both descriptions and the
 * divider. Only when UserProfileUpdater returns a user does it fill the balance text, load the
 * currency icon through Glide and fill the warning text. Back navigation ends with a
 * slide-to-bottom exit animation.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.prefs.SpanFormatter
import app.telvolio.launch.TelvoLioBaseActivity
import app.image2.ImageLoader
import user.profile.UserProfileUpdater
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.pressable.IconButton
import com.brinetia.telvolio.views.text.TelvoLioTextView

internal class RewardLedgerActivity: TelvoLioBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.telvolio_reward_ledger_activity)

        refreshContent()

        // The back icon goes through onBackPressed, so it gets the same exit animation as the
        // system back key.
        findViewById<IconButton>(R.id.telvolio_reward_ledger_activity_back)
                .setOnClickListener {
                    onBackPressed()
                }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super starts finishing the activity, so it applies to that exit: the
        // screen underneath stays still while this one slides down. That mirrors the
        // slide-from-bottom used when RewardLedgerDropDown opens it.
        overridePendingTransition(
                R.anim.telvolio_nothing,
                R.anim.telvolio_slide_to_bottom
        )
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the current colors and credit count on every resume, so changes made while
        // another screen was in front show up here.
        refreshContent()
    }

    fun refreshContent() {
        findViewById<ConstraintLayout>(R.id.telvolio_reward_ledger_activity)
                .setBackgroundColor(
                        TelvoLio.colors.background
                )

        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_activity_title)
                .setTextColor(
                        TelvoLio.colors.primaryText
                )

        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_activity_desc_1)
                .setTextColor(
                        TelvoLio.colors.secondaryText2
                )

        findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_activity_desc_2)
                .setTextColor(
                        TelvoLio.colors.secondaryText2
                )

        findViewById<View>(R.id.telvolio_reward_ledger_activity_divider)
                .setBackgroundColor(
                        TelvoLio.colors.divider
                )

        // With a null user both descriptions keep whatever text the layout gives them; only their
        // colors were set above.
        val user = UserProfileUpdater.getUser(this)
        if (user != null) {
            findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_activity_desc_1)
                    .apply {
                        // The count is a plain toString, so 1500 becomes "1500" with no grouping.
                        // The same string is passed to setBoldParts, so the bolded part matches
                        // the inserted text exactly.
                        val formattedUserPoints = user.credits.toString()

                        val descriptionTemplate = getString(R.string.telvolio_reward_ledger_activity_desc)
                        // Placeholders are filled in list order: the currency name first, then the
                        // point count.
                        text = SpanFormatter.fillPlaceholders(
                                original = descriptionTemplate,
                                listOf(
                                        TelvoLio.currencyName,
                                        formattedUserPoints
                                )
                        )
                        setBoldParts(listOf(formattedUserPoints))

                        // The icon is requested at the text size so it matches the line height.
                        // override with one argument uses that value for both width and height.
                        val size = textSizeNoPadding
                        val options = RequestOptions().override(size)

                        // Software layer on devices below API 23
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        }

                        // The loaded drawable is not put in an ImageView. It goes through
                        // ImageLoader.DrawableTarget to setLogo on this text view, after a
                        // cross-fade transition.
                        Glide.with(this@RewardLedgerActivity as Context)
                                .asDrawable()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .load(TelvoLio.currencyIcon)
                                .apply(options)
                                .into(ImageLoader.DrawableTarget { drawable ->
                                    setLogo(drawable)
                                })
                    }

            findViewById<TelvoLioTextView>(R.id.telvolio_reward_ledger_activity_desc_2)
                    .apply {
                        val warningTemplate = getString(R.string.telvolio_reward_ledger_activity_warning)
                        // Placeholders in order: the currency name, then the host app name from
                        // TelvoLio.
                        text = SpanFormatter.fillPlaceholders(
                                original = warningTemplate,
                                listOf(
                                        TelvoLio.currencyName,
                                        TelvoLio.getHostAppName(this@RewardLedgerActivity)
                                )
                        )
                    }
        }
    }
}
