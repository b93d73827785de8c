package de.meldalio.simpleactivation.sdk.business.account

import android.content.Context
import android.media.MediaPlayer
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils
import timber.log.Timber

class MediaPlayerManager(private val context: Context) : MediaPlayer.OnCompletionListener, Pausable {
    var player: MediaPlayer? = null
        private set

    /**
     * Each call creates a new player for the success sound but does not start it. resume() plays
     * it, and completion releases it.
     */
    override fun pause() {
        // Loads the success sound, the player is released once it has been played
        player?.release()
        player = MediaPlayer.create(context, R.raw.successful_sound)
        player?.setOnCompletionListener(this)
        player?.isLooping = false
    }

    override fun resume() {
        Timber.d("[MediaPlayerManager] Play sound")
        // With no sound loaded the safe call does nothing, and start() runs inside
        // BackupUtils.runSafely.
        BackupUtils.runSafely {
            player?.start()
        }
    }

    fun release() {
        Timber.d("[MediaPlayerManager] Release player")
        player?.release()
    }

    /**
     * Releases right after the one-shot sound ends. isLooping is false, so this fires once per
     * start.
     */
    override fun onCompletion(player: MediaPlayer?) {
        release()
    }

}
