package com.evtavio.sdk.managers

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.evtavio.sdk.interfaces.managers.IExoPlayerView

/**
 * Holds the player of the current audio ad; audio ads have no video surface to render to.
 */
internal class ExoPlayerView(context: Context) : IExoPlayerView {
    private var exoPlayer: ExoPlayer? = null

    override fun setPlayer(player: ExoPlayer) {
        exoPlayer = player
    }
}
