/*
 * Control surface for a media player: loading with an optional prefix clip, transport controls,
 * release and progress reporting.
 */
package com.ralvolio.haitiancreolebible.media;

public interface PlayerAdapter {

    void loadMedia(String prefixUrl, String mediaUrl);

    void loadMedia(String mediaUrl);

    void release();

    boolean isPlaying();

    void play();

    void reset();

    void pause();

    void seekTo(int position);

    void initializeProgressCallback();

}
