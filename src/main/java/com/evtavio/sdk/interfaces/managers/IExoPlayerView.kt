/*
 * Receives the player of the current ad; ExoPlayerView ignores it.
 */
package com.evtavio.sdk.interfaces.managers

import androidx.media3.exoplayer.ExoPlayer

interface IExoPlayerView {
    fun setPlayer(player: ExoPlayer)
}
