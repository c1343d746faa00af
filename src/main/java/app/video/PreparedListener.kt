/*
 * Reacts to the player becoming ready: after a 500 ms delay on the view's handler, marks the view
 * prepared and notifies onLoadedListener. Playback always starts muted, and the mute button
 * toggles the muted flag, the player volume and its icon together.
 */
package app.video

import android.media.MediaPlayer
import app.image2.ImageLoader

class PreparedListener(val videoView: FadingVideoView) : MediaPlayer.OnPreparedListener{
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        // Until this delay runs, fadeOut still treats the video as unprepared.
        videoView.videoHandler.postDelayed({
            videoView.prepared = true
            videoView.onLoadedListener?.invoke()
        }, 500)
        // Forced to true, so the next line always yields volume 0.
        videoView.muted = true
        val volume = if (videoView.muted) 0.0f else 1.0f
        mediaPlayer?.setVolume(volume, volume)
        videoView.muteButton?.let { ImageLoader.loadImage(it, "icon_volume_off") }
        videoView.muteButton?.setOnClickListener {
            videoView.muted = !videoView.muted
            val volume = if (videoView.muted) 0.0f else 1.0f
            mediaPlayer?.setVolume(volume, volume)
            videoView.muteButton?.let { button ->
                ImageLoader.loadImage(button, if (videoView.muted) "icon_volume_off" else "icon_volume_on")
            }
        }
    }
}
