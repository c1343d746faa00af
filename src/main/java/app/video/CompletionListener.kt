/*
 * When playback ends, rewinds to the start and restores the paused, faded-in state.
 */
package app.video

import android.media.MediaPlayer

class CompletionListener (val videoView:FadingVideoView) : MediaPlayer.OnCompletionListener{
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        videoView.seekTo(0)
        videoView.fadeIn()
    }
}
