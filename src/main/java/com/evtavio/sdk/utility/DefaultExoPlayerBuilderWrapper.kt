/*
 * Creates a new, default-configured ExoPlayer for the given context on every call.
 */
package com.evtavio.sdk.utility

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.evtavio.sdk.interfaces.utility.IExoPlayerBuilder

internal class DefaultExoPlayerBuilderWrapper() : IExoPlayerBuilder {
    override fun build(context: Context): ExoPlayer = ExoPlayer.Builder(context).build()
}
