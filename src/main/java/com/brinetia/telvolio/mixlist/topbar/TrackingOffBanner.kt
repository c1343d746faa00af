/*
 * A clickable banner that inflates its own layout into itself, loads an alert icon by name, and
 * hands clicks to a TrackingOffBannerClickListener built from the banner and its context. Setup
 * runs in init, so the children exist once the constructor returns.
 */
package com.brinetia.telvolio.mixlist.topbar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.image2.ImageLoader
import app.rewards.ledger.TrackingOffBannerClickListener
import com.brinetia.telvolio.R

class TrackingOffBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        // attachToRoot is true, so the inflated views become direct children of this banner.
        LayoutInflater.from(context).inflate(
            R.layout.telvolio_component_tracking_off_banner,
            this,
            true
        )

        val iconView: ImageView = findViewById(R.id.telvolio_tracking_off_banner_icon)
        ImageLoader.loadImage(iconView, "icon_alert_outline_white")

        setOnClickListener(TrackingOffBannerClickListener(this, context))
    }
}
