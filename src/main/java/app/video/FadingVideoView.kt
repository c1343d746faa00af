/*
 * A VideoView that animates the alpha of a list of overlay views against playback: fadeOut starts
 * the video and fades them toward 0, while fadeIn pauses it and fades them back to 1. The prepared
 * flag is set from outside once the player is ready; calling fadeOut before that only records the
 * request and shows a spinning loader. currFade holds the current alpha, so a new animation starts
 * where the cancelled one stopped. When the view is not in a state to change or has no playable
 * source, the backUp view is shown instead.
 */
package app.video

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.brinetia.telvolio.R

class FadingVideoView(context: Context, val vurl: String, val fadeTime: Long, val viewWidth: Int, val viewHeight: Int) :
        VideoView(context) {
    var backUp: TextView? = null
    var loader: ImageView? = null
    var dimmer: View? = null
    var playButton: ImageView? = null
    var muteButton: ImageView? = null
    var muted = false
    var prepared = false
    var playBeforeLoad = false
    var loading = false
    var playing = false
    var onLoadedListener: (() -> Unit)? = null
    var onFadeOutListener: (() -> Unit)? = null
    var currFade: Float = 1.0f
    /**
     * Views whose alpha follows currFade; callers fill this list.
     */
    var fadingViews: MutableList<View> = mutableListOf()
    /**
     * Replaced on every fade; the old one is cancelled first so its listener stops writing
     * currFade.
     */
    var fadeAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
    val spinner: Animation = AnimationUtils.loadAnimation(context, R.anim.telvolio_rotate)
    var videoHandler: Handler = Handler()

    // Starts playback and fades the overlay views out; shows the loader if the video is not prepared yet.
    fun fadeOut(withFade: Boolean) {
        // Calling before preparation only remembers the request and shows the loader; playback
        // does not start here.
        if (!prepared) {
            playBeforeLoad = true
            showLoader()
            return
        }
        // A second call while already playing falls to the else branch and shows backUp.
        if (!playing && hasPlayableSource()) {
            playing = true
            hideLoader()

            backUp?.visibility = View.INVISIBLE
            fadeAnimator.cancel()
            fadeAnimator = ValueAnimator.ofFloat(currFade, 0f)
            // Duration scales with the distance left, e.g. fadeTime 1000 and currFade 0.4 give 400
            // ms.
            fadeAnimator.setDuration((fadeTime * currFade).toLong())
            fadeAnimator.setRepeatCount(0)
            fadeAnimator.addUpdateListener { animation ->
                currFade = animation.getAnimatedValue() as Float
                for (itemView in fadingViews) {
                    itemView.alpha = currFade
                }
            }
            spinner.setDuration(1000)
            spinner.setInterpolator(LinearInterpolator())

            playButton?.visibility = View.INVISIBLE

            start()
            // onFadeOutListener fires only when the animated fade actually starts.
            if (withFade && (prepared || vurl == "")) {
                onFadeOutListener?.invoke()
                fadeAnimator.start()
            }
        } else {
            backUp?.visibility = View.VISIBLE
        }
    }


    fun hideLoader() {
        loading = false
        spinner.cancel()
        loader?.animation = null
        loader?.visibility = View.INVISIBLE
        dimmer?.visibility = View.INVISIBLE
    }

    fun showLoader() {
        // Guards against restarting the spinner on repeated calls, and the loader is never shown
        // during playback.
        if (!loading && !playing) {
            loading = true
            playButton?.visibility = View.INVISIBLE
            loader?.startAnimation(spinner)
            loader?.visibility = View.VISIBLE
            dimmer?.visibility = View.VISIBLE
        }
    }

    // Playable when the url points to the hosted videos folder or a backup view is set.
    fun hasPlayableSource(): Boolean {
        // Matches the folder path anywhere in vurl, not only as a prefix.
        return vurl.contains("media.example/assets/tp/videos/") || backUp != null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the animator so it no longer changes overlay alpha once the view is gone.
        fadeAnimator.cancel()
        hideLoader()
    }

    // Pauses playback and fades the overlay views back in.
    fun fadeIn(
            withFade:Boolean = true,
            withButton:Boolean = true,
            forceFade:Boolean = false
    ) {
        hideLoader()
        // Unless playing or forced, and with a playable source, the only effect is showing backUp.
        if (!(playing || forceFade) || !hasPlayableSource()) {
            backUp?.visibility = View.VISIBLE
            return
        }
        playing = false
        backUp?.visibility = View.INVISIBLE
        fadeAnimator.cancel()
        fadeAnimator = ValueAnimator.ofFloat(currFade, 1f)
        // Duration scales with the distance to full opacity, e.g. fadeTime 1000 and currFade 0.4
        // give 600 ms.
        fadeAnimator.setDuration((fadeTime * (1 - currFade)).toLong())
        fadeAnimator.repeatCount = 0
        fadeAnimator.addUpdateListener { animation ->
            currFade = animation.getAnimatedValue() as Float
            for (itemView in fadingViews) {
                itemView.alpha = currFade
            }
        }
        if (withButton) {
            playButton?.visibility = View.VISIBLE
        }
        if (withFade && (prepared || vurl == "")) {
            fadeAnimator.start()
        }
        // Pauses even when no fade animation is started.
        pause()
    }
}
