/*
 * Wraps an ExoPlayer behind PlayerAdapter. It streams a media URI through an on-disk cache,
 * optionally after an uncached prefix clip. Either loadMedia lazily creates the player, the cache
 * and its index database, and release tears all three down together, so the next load builds them
 * again. Player events, position ticks and log lines reach the PlaybackInfoListener as runnables
 * posted to a main-looper Handler. While playing, a single-thread scheduler fires once a second to
 * post the current position. Pause, release, reset and the end of playback shut it down.
 */
package com.ralvolio.haitiancreolebible.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MediaPlayerHolder implements PlayerAdapter {
    /**
     * Period of the position ticker. With zero initial delay, ticks fire at 0, 1000, 2000 ms and
     * so on after play.
     */
    private static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 1000;

    /**
     * Holds the application context, so the context passed to the constructor is not kept.
     */
    private final Context mContext;
    /**
     * Null until initializeMediaPlayer runs, and null again after release. Play, pause, seekTo and
     * reset do nothing while it is null.
     */
    private  ExoPlayer mMediaPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * This field and the task below are set together by startUpdatingCallbackWithPosition and
     * cleared together by stopUpdatingCallbackWithPosition. A non-null task means a ticker is
     * scheduled.
     */
    private ScheduledExecutorService mExecutor;
    private Runnable mSeekbarPositionUpdateTask;
    /**
     * Bound to the main looper, so listener callbacks, log updates and the position reads from
     * ticks all run there, in posting order.
     */
    private final Handler handler;
    /**
     * Last URL passed to either loadMedia. Reset reloads it and play logs it.
     */
    private String url;
    /**
     * The cache and its database live exactly as long as the player: built in
     * initializeMediaPlayer and released in release.
     */
    private SimpleCache downloadCache;
    private StandaloneDatabaseProvider databaseProvider;

    public MediaPlayerHolder(Context context) {
        mContext = context.getApplicationContext();
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Builds the player, cache and listener only when no player exists, so repeated loads reuse
     * one instance until release.
     */
    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            File downloadDirectory = new File(mContext.getCacheDir(), "media");


            // mkdirs returns false when the folder already exists, as it normally does after the
            // first load, so false here is not an error.
            downloadDirectory.mkdirs();

            databaseProvider = new StandaloneDatabaseProvider(mContext);
            // NoOpCacheEvictor never evicts by size, so cached media stays in the folder.
            downloadCache = new SimpleCache(downloadDirectory,
                    new NoOpCacheEvictor(), databaseProvider);
            mMediaPlayer = new ExoPlayer.Builder(mContext).build();

            mMediaPlayer.addListener(new Player.Listener() {
                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    if(reason == Player.DISCONTINUITY_REASON_SEEK){
                        if (mPlaybackInfoListener != null) {
                            // Follows the state 4 that seekTo posts before seeking, so a seek
                            // reaches the listener as 4 and then 5.
                            handler.post(()-> mPlaybackInfoListener.onStateChanged(5));
                            logToUI("MediaPlayer playback buffer ended");
                        }
                    }else if(reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION){

                        // An automatic transition happens when a concatenated prefix ends and the
                        // main item starts. getDuration is read when the runnable runs, so the
                        // listener gets the main file's length rather than the short prefix's.
                        if (mPlaybackInfoListener != null) {
                            handler.post(()->mPlaybackInfoListener.onDurationChanged(getDuration()));
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // Only BUFFERING, ENDED and READY are handled; IDLE produces no callback.
                    switch (state){
                        case ExoPlayer.STATE_BUFFERING:
                            if (mPlaybackInfoListener != null) {
                                handler.post(()->mPlaybackInfoListener.onStateChanged(4));
                                logToUI("MediaPlayer playback buffer started");
                            }
                            break;
                        case ExoPlayer.STATE_ENDED:
                            // The ticker stops first and posts position 0. State 3 and completion
                            // then follow in one runnable, so the listener sees position 0 first.
                            stopUpdatingCallbackWithPosition(true);
                            logToUI("MediaPlayer playback completed");
                            if (mPlaybackInfoListener != null) {
                                handler.post(()-> {
                                    mPlaybackInfoListener.onStateChanged(3);
                                    mPlaybackInfoListener.onPlaybackCompleted();
                                });
                            }
                            break;
                        case ExoPlayer.STATE_READY:
                            if (mPlaybackInfoListener != null) {
                                handler.post(()->{
                                    // Duration is posted again on READY because ExoPlayer may not
                                    // know it right after prepare.
                                    mPlaybackInfoListener.onDurationChanged(getDuration());
                                    mPlaybackInfoListener.onStateChanged(5);
                                });
                                logToUI("MediaPlayer playback buffer ended");
                            }
                            break;
                    }
                }
            });

            logToUI("mMediaPlayer = new MediaPlayer()");
        }
    }

    /**
     * May be set before or after loadMedia. Events raised while it is null are not delivered; only
     * logcat gets the log lines.
     */
    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    @Override
    synchronized public void loadMedia(String prefixUrl, final String url) {

        this.url = url;
        initializeMediaPlayer();

        try {
            logToUI("load() {1. setDataSource}");
            String userAgent = Util.getUserAgent(mContext, "MediaPlayer");

            // Write side of the cache: bytes fetched from upstream are stored in downloadCache as
            // they are read.
            CacheDataSink.Factory cacheWriteDataSinkFactory = new CacheDataSink.Factory()
                    .setCache(downloadCache);

            // Upstream for cache misses. DefaultDataSource handles http(s) as well as local file,
            // asset and content URIs.
            DefaultDataSource.Factory httpDataSourceFactory
                    = new DefaultDataSource.Factory(mContext);

            FileDataSource.Factory cacheReadDataSourceFactory
                    = new FileDataSource.Factory();


            // Serves cached spans from disk and fetches the rest upstream.
            // FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache error instead of failing
            // playback.
            CacheDataSource.Factory cacheDataSourceFactory =
                    new CacheDataSource.Factory()
                            .setCache(downloadCache)
                            .setCacheWriteDataSinkFactory(cacheWriteDataSinkFactory)
                            .setCacheReadDataSourceFactory(cacheReadDataSourceFactory)
                            .setUpstreamDataSourceFactory(httpDataSourceFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                    cacheDataSourceFactory,
                    new DefaultExtractorsFactory()
            )
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));

            if(prefixUrl != null) {
                DefaultDataSourceFactory prefixDataSourceFactory = new DefaultDataSourceFactory(mContext, userAgent);

                ProgressiveMediaSource prefixMediaSource = new ProgressiveMediaSource.Factory(prefixDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(prefixUrl)));

                // Play the prefix clip first, then the main media
                ConcatenatingMediaSource sources = new ConcatenatingMediaSource();
                sources.addMediaSource(prefixMediaSource);
                sources.addMediaSource(mediaSource);


                // The timeline holds two items: index 0 is the prefix and index 1 is url. When
                // item 0 ends, the auto-transition branch reposts the duration of item 1.
                mMediaPlayer.prepare(sources);
            }else{
                mMediaPlayer.prepare(mediaSource);
            }
        } catch (Exception e) {
            // Any setup failure is only logged. initializeProgressCallback still runs below, so
            // the listener still gets a duration and position 0.
            logToUI(e.toString());
        }
        initializeProgressCallback();
        logToUI("initializeProgressCallback()");
    }


    @Override
    synchronized public void loadMedia(final String url) {
        this.url = url;

        initializeMediaPlayer();

        try {
            logToUI("load() {1. setDataSource}");
            String userAgent = Util.getUserAgent(mContext, "MediaPlayer");

            CacheDataSink.Factory cacheWriteDataSinkFactory = new CacheDataSink.Factory()
                    .setCache(downloadCache);

            DefaultDataSource.Factory httpDataSourceFactory
                    = new DefaultDataSource.Factory(mContext);

            FileDataSource.Factory cacheReadDataSourceFactory
                    = new FileDataSource.Factory();

            CacheDataSource.Factory cacheDataSourceFactory =
                    new CacheDataSource.Factory()
                            .setCache(downloadCache)
                            .setCacheWriteDataSinkFactory(cacheWriteDataSinkFactory)
                            .setCacheReadDataSourceFactory(cacheReadDataSourceFactory)
                            .setUpstreamDataSourceFactory(httpDataSourceFactory)
                            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                    cacheDataSourceFactory,
                    new DefaultExtractorsFactory()
            )
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));


            mMediaPlayer.setMediaSource(mediaSource);
            mMediaPlayer.prepare();
        } catch (Exception e) {
            logToUI(e.toString());
        }
        initializeProgressCallback();
        logToUI("initializeProgressCallback()");
    }

    @Override
    synchronized public void release() {
        if (mMediaPlayer != null) {
            logToUI("release() and mMediaPlayer = null");

            // SimpleCache locks its folder, so it must be released before initializeMediaPlayer
            // can open a new instance on the same folder; the player stops reading it first.
            mMediaPlayer.release();
            downloadCache.release();
            databaseProvider.close();
            mMediaPlayer = null;


            // Posts position 0 before the state-3 runnable below, so the listener sees them in
            // that order.
            stopUpdatingCallbackWithPosition(true);

            if (mPlaybackInfoListener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        mPlaybackInfoListener.onStateChanged(3);
                        mPlaybackInfoListener.onPlaybackCompleted();
                    }
                });
            }
        }
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public int getDuration() {
        // Milliseconds of the current item, narrowed to int. Returns 0 before load or after
        // release.
        return (mMediaPlayer != null) ? (int) mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return (mMediaPlayer != null) ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    synchronized public void play() {
        // A call while already playing is skipped. A call during buffering passes this check, but
        // startUpdatingCallbackWithPosition does not add a second ticker.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            logToUI(String.format("playbackStart() %s", url));
            mMediaPlayer.setPlayWhenReady(true);
            if (mPlaybackInfoListener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        mPlaybackInfoListener.onStateChanged(0);
                    }
                });
            }

            startUpdatingCallbackWithPosition();
        }
    }

    @Override
    synchronized public void reset() {
        if (mMediaPlayer != null) {
            logToUI("playbackReset()");
            mMediaPlayer.seekTo(0);
            loadMedia(url);

            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(2);
            }

            // Stops the ticker after reloading and posts position 0 for the UI.
            stopUpdatingCallbackWithPosition(true);
        }
    }

    @Override
    synchronized public void pause() {
        // Also holds a player that is still preparing to play.
        if (mMediaPlayer != null && mMediaPlayer.getPlayWhenReady()) {

            mMediaPlayer.setPlayWhenReady(false);

            if (mPlaybackInfoListener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        mPlaybackInfoListener.onStateChanged(1);
                    }
                });
            }

            // Stops the ticker without resetting the UI, then posts one last position, so the bar
            // stays where playback paused.
            stopUpdatingCallbackWithPosition(false);
            updateProgressCallbackTask();
            logToUI("playbackPause()");
        }
    }

    @Override
    synchronized public void seekTo(int position) {
        if (mMediaPlayer != null) {
            logToUI(String.format("seekTo() %d ms", position));
            if (mPlaybackInfoListener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        mPlaybackInfoListener.onStateChanged(4);
                    }
                });
                logToUI("MediaPlayer playback buffer started");
            }

            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * The tick runs on the executor thread but only posts to the handler, so the player itself is
     * read on the main thread.
     */
    private void startUpdatingCallbackWithPosition() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (mSeekbarPositionUpdateTask == null) {
            mSeekbarPositionUpdateTask = new Runnable() {
                @Override public void run() {
                    updateProgressCallbackTask();
                }
            };
            // Scheduled only with a new task, so a ticker already running is not doubled.
            mExecutor.scheduleAtFixedRate(
                    mSeekbarPositionUpdateTask,
                    0,
                    PLAYBACK_POSITION_REFRESH_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    private void stopUpdatingCallbackWithPosition(boolean resetUIPlaybackPosition) {
        if (mExecutor != null) {
            // shutdownNow cancels the periodic task. A shut-down executor cannot take new tasks,
            // so both fields are nulled and the next start builds a fresh one.
            mExecutor.shutdownNow();
            mExecutor = null;
            mSeekbarPositionUpdateTask = null;
            // Position 0 is posted only if a ticker was running; with no executor the method does
            // nothing.
            if (resetUIPlaybackPosition && mPlaybackInfoListener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        mPlaybackInfoListener.onPositionChanged(0);
                    }
                });
            }
        }
    }

    /**
     * The position is read inside the posted runnable and skipped if release cleared the player
     * between posting and running.
     */
    private void updateProgressCallbackTask() {
        if (mPlaybackInfoListener != null) {
            handler.post(new Runnable() {
                @Override public void run() {

                    if(mMediaPlayer != null){
                        int currentPosition = (int) mMediaPlayer.getCurrentPosition();
                        mPlaybackInfoListener.onPositionChanged(currentPosition);
                    }
                }
            });
        }
    }

    @Override
    public void initializeProgressCallback() {
        // Read right after prepare, so the value may not yet be the item's real duration; the
        // READY handler reposts it.
        final int duration = (int) mMediaPlayer.getDuration();
        if (mPlaybackInfoListener != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    mPlaybackInfoListener.onDurationChanged(duration);
                    mPlaybackInfoListener.onPositionChanged(0);
                }
            });
            // Logged in whole seconds with truncation: for example, 95500 ms becomes 95 sec.
            logToUI(String.format("firing setPlaybackDuration(%d sec)",
                    TimeUnit.MILLISECONDS.toSeconds(duration)));
            logToUI("firing setPlaybackPosition(0)");
        }
    }

    /**
     * Always writes to logcat under the tag MediaPlayerHolder. The listener copy is posted only
     * when a listener is set.
     */
    private void logToUI(final String message) {
        Log.d("MediaPlayerHolder", message);
        if (mPlaybackInfoListener != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    mPlaybackInfoListener.onLogUpdated(message);
                }
            });
        }
    }

}
