package com.ralvolio.haitiancreolebible.media;

/**
 * Receives what MediaPlayerHolder reports, on the main thread. States passed to onStateChanged:
 * 0 playing, 1 paused, 2 reset, 3 completed or released, 4 buffering started, 5 buffering ended.
 */
public abstract class PlaybackInfoListener {

    public abstract void onDurationChanged(int duration);

    public abstract void onPositionChanged(int position);

    public abstract void onStateChanged(int state);

    public void onPlaybackCompleted() {
    }

    public void onLogUpdated(String formattedMessage) {
    }
}
