/*
 * Inflates its loader layout into itself when built and then hands the layout's image view,
 * together with a fixed string, to ImageLoader.loadUrl.
 */
package com.brinetia.telvolio.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.image2.ImageLoader
import com.brinetia.telvolio.R

class TelvoLioLoader(context: Context, attrs: AttributeSet)
    : ConstraintLayout(context, attrs) {

    init {
        // Inflation has to come first, otherwise the image view lookup that follows would return
        // null.
        inflate(context, R.layout.telvolio_loader, this)
        val imageView = findViewById<ImageView>(R.id.telvolioLoaderImage)
        ImageLoader.loadUrl(imageView, "Loader")
    }
}
