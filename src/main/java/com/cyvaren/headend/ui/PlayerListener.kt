/*
 * Player listener that copies playback events into Compose states. These are a ready flag, a count
 * of errors since the last ready state, a flag for HTTP 403 and a tick that goes up on each error.
 */
package com.cyvaren.headend.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource

import java.net.HttpURLConnection

class PlayerListener(
    private val ready: MutableState<Boolean>,
    private val attempts: MutableState<Int>,
    private val denied: MutableState<Boolean>,
    private val retryTick: MutableState<Int>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                ready.value = true
                // Reaching READY clears both failure signals, so attempts counts only consecutive
                // failures.
                attempts.value = 0
                denied.value = false
            }
            // IDLE and ENDED leave ready as it was.
            Player.STATE_BUFFERING -> ready.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        ready.value = false
        val cause = error.cause
        // Only a 403 response from the HTTP data source sets denied, and any other error clears
        // it.
        denied.value =
            cause is HttpDataSource.InvalidResponseCodeException &&
                cause.responseCode == HttpURLConnection.HTTP_FORBIDDEN
        attempts.value++
        retryTick.value++
    }
}
