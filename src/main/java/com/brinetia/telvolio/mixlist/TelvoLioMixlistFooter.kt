/*
 * Builds the footer block of the mixlist screen. On construction it inflates its own layout into
 * itself, recolors the labels and divider from TelvoLio theme values, and loads its background and
 * logo images through the shared ImageLoader by key. Four clickable views each get a handler for
 * terms, privacy, support or earn-coins. Each handler is wrapped in OneTimeClickListener and built
 * with the view's context. All of this setup runs once, from whichever constructor is used.
 */
package com.brinetia.telvolio.mixlist

import app.prefs.OneTimeClickListener
import app.image2.ImageLoader
import app.mixlist.holders.FooterEarnCoinsClick
import app.mixlist.holders.FooterPrivacyClick
import app.mixlist.holders.FooterSupportClick
import app.mixlist.holders.FooterTermsClick
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R
import com.brinetia.telvolio.views.text.TelvoLioTextView

/**
 * Footer view for Mixlist.  Includes loyalty play header background and footer logo.
 */
class TelvoLioMixlistFooter : ConstraintLayout {

    /**
     * Used when the footer is created in code. XML inflation goes through the two-argument
     * constructor below, and both constructors end in the same setup call.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Passing attachToRoot true makes the inflated views children of this layout. That is why
        // the findViewById calls on this view below can find them.
        LayoutInflater.from(context).inflate(
                R.layout.telvolio_mixlist_footer, this, true)

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterTitle).apply {
            // The title takes the top-bar text color, while the bullets and link labels below all
            // take the accent color.
            setTextColor(TelvoLio.colorMainTopBarText)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterBullet1).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterBullet2).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterBullet3).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterTerms).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterPrivacy).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterSupport).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<TelvoLioTextView>(R.id.telvolioMixlistFooterEarn).apply {
            setTextColor(TelvoLio.colors.accent)
        }

        findViewById<View>(R.id.telvolioMixlistFooterDivider).apply {
            setBackgroundColor(TelvoLio.colors.divider)
        }

        // Both images are requested by a key string rather than a resource id.
        ImageLoader.instance.apply {
            loadUrl(findViewById(R.id.telvolioMixlistFooterBackground),
                    "HeaderFooterBackground")
            loadUrl(findViewById(R.id.telvolioMixlistFooterImage),
                    "BrinetiaLogoAndName")
        }

        // Clicks are set on separate "Clickable" views rather than on the colored labels, so the
        // layout decides the tap area.
        findViewById<View>(R.id.telvolioMixlistFooterTermsClickable).apply {
            setOnClickListener(OneTimeClickListener(FooterTermsClick(context)))
        }

        findViewById<View>(R.id.telvolioMixlistFooterPrivacyClickable).apply {
            setOnClickListener(OneTimeClickListener(FooterPrivacyClick(context)))
        }

        findViewById<View>(R.id.telvolioMixlistFooterSupportClickable).apply {
            setOnClickListener(OneTimeClickListener(FooterSupportClick(context)))
        }

        findViewById<View>(R.id.telvolioMixlistFooterEarnClickable).apply {
            setOnClickListener(OneTimeClickListener(FooterEarnCoinsClick(context)))
        }
    }
}
