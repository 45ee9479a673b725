package com.evtavio.sdk.managers

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.evtavio.sdk.interfaces.managers.IExoPlayerView

/**
 * The view the player of the current audio ad is handed to.
 */
internal class ExoPlayerView(context: Context) : IExoPlayerView {
    override fun setPlayer(player: ExoPlayer) {
        // Audio ads have no video surface, so there is nothing to render the player to.
    }
}
