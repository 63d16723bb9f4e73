package com.bravavio.aiows.android.trans

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The phone's media player with its playback parameters: Robolectric's answers no PlaybackParams (null), where a
 * phone's keeps the speed it was given, so the app's start (which sets its playback speed) fails. It keeps them.
 */
@Implements(MediaPlayer::class)
class PlaybackSpeedMediaPlayer : ShadowMediaPlayer() {

    private var params = PlaybackParams().allowDefaults()

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}
