package com.brinetia.telvolio.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import app.util.createTintedDrawable
import com.brinetia.telvolio.TelvoLio
import com.brinetia.telvolio.R

/**
 * This is Loader View object that shows a loading animation when calling its [show] method and
 * stops it when the [hide] method is called.
 */
class LoaderView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    // if it is loading or not
    private var loading: Boolean = false
    // the delay after the [show] method is called.
    var delay: Long = 100L
    // the animation to show
    private var rotateAnimation: Animation? = null

    init {
        // Loaded once per view and reused for every show().
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.telvolio_rotate)
        // setup the tint of the loader
        background = createTintedDrawable(
            context,
            R.drawable.telvolio_loader,
            TelvoLio.colors.buttonBackground
        )
    }

    // hides the view if it is showing
    fun hide() {
        // Clearing loading makes any pending delayed show do nothing.
        loading = false
        visibility = View.GONE
        clearAnimation()
    }

    // shows the view after a delay
    fun show() {
        // The loading flag stops repeated show() calls from posting extra runnables.
        if (!loading && context != null) {
            loading = true
            // Handler() uses the calling thread's Looper, so show() must run on a thread that has
            // one.
            Handler()
                .postDelayed({
                    // If hide() ran during the delay the loader is never shown, so short loads
                    // cause no flicker.
                    if (!loading)
                        return@postDelayed
                    rotateAnimation?.duration = 1000
                    rotateAnimation?.interpolator = LinearInterpolator()

                    visibility = View.VISIBLE
                    rotateAnimation?.let {
                        this.startAnimation(it)
                    }
                }, delay)
        }
    }
}
