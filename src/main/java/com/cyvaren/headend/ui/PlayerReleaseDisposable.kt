/*
 * Effect result that releases the ExoPlayer on dispose, after which the player cannot play.
 */
package com.cyvaren.headend.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
