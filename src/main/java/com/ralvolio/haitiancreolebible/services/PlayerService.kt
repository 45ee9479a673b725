/*
 * Runs chapter audio as a foreground media service, with play, pause, stop and seek commands
 * entering through a MediaSessionCompat callback and being forwarded to a MediaPlayerHolder. The
 * commands come from media buttons, notification actions, start intents and the noisy-audio
 * receiver. The holder reports state changes back through one adapter listener, which updates the
 * session state and the notification, registers or unregisters the noisy receiver, and passes
 * every report on to listeners attached through the binder. While AdManager reports an audio ad
 * playing, every session command and the stop intent are ignored, and Evtavio callbacks pause the
 * player when an ad starts and resume it when the ad finishes. When a chapter finishes with
 * auto-play on, the next chapter's audio is fetched and played; otherwise the service tears down
 * playback and stops itself.
 */
package com.ralvolio.haitiancreolebible.services

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.AdStatus
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.activities.VersesActivity
import com.ralvolio.haitiancreolebible.media.MediaPlayerHolder
import com.ralvolio.haitiancreolebible.media.PlaybackInfoListener
import com.ralvolio.haitiancreolebible.model.GPChapter
import com.ralvolio.haitiancreolebible.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PlayerService : Service() , IEvtavioCallback {

    /**
     * Mirrors the last state pushed to the session by setMediaPlaybackState. onPlay reads it to
     * choose between loading currentUrl afresh (STOPPED) and resuming. It starts as STOPPED so the
     * first play loads media.
     */
    private var currentState = PlaybackStateCompat.STATE_STOPPED

    /**
     * Built only in onCreate on API 26 and above, so every use of it sits behind the same SDK
     * check.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    /**
     * Set when onPlay asks for focus, so focus is requested once per run. It is cleared on denial
     * and when playback ends without auto-play, which is also when focus is abandoned.
     */
    private var audioFocusRequested = false

    private lateinit var audioManager: AudioManager

    /**
     * Created in onCreate. The URL, title and chapter id come from start intent extras and are
     * replaced by the auto-play path.
     */
    private var playerHolder: MediaPlayerHolder? = null
    private var currentUrl: String? = null
    private var currentTitle: String? = null
    private var chapterId: String? = null
    /**
     * Read from every non-null start intent, defaulting to false. Stop and a failed next-chapter
     * fetch also clear it.
     */
    private var autoPlayNext = false

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Reused across updates and given only a title, so each build carries the latest currentTitle.
     */
    private val metadataBuilder = MediaMetadataCompat.Builder()

    /**
     * Filled and emptied through the binder; the holder adapter in onCreate forwards duration,
     * position and state reports to each entry.
     */
    private val playbackInfoListeners = ArrayList<PlaybackInfoListener>()
    /**
     * Called only when a MEDIA_STOP intent is handled, and before onStop runs.
     */
    private val userStoppedPlaybackListeners = ArrayList<() -> Unit>()

    /**
     * Each handler returns at once while AdManager reports an audio ad playing. onStartCommand and
     * the noisy receiver call these handlers directly as well as the session.
     */
    private val mediaSessionCallback = object: MediaSessionCompat.Callback() {
        override fun onPlay() {
            if (AdManager.audioAdPlaying.value == true) {
                return
            }

            if (!audioFocusRequested) {
                audioFocusRequested = true
                // API 26 and above use the prebuilt AudioFocusRequest; older versions use the
                // listener form on STREAM_MUSIC.
                val audioFocusResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    audioManager.requestAudioFocus(audioFocusRequest)
                else
                    audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN)

                if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Denied focus is asked for again on the next play.
                    audioFocusRequested = false
                    return;
                }
            }

            // In STOPPED the media must be loaded before play. If currentUrl is null nothing
            // loads, but the session below is still made active.
            if (currentState == PlaybackStateCompat.STATE_STOPPED) {
                currentUrl?.let { url ->
                    playerHolder?.loadMedia(url)
                    playerHolder?.play()
                    updateMetadataFromTrack()
                }
            } else {
                // An Evtavio ad left in PLAYING status by onPause is resumed in place of the
                // chapter audio.
                if(EvtavioPlugin.getInstance().adStatus == AdStatus.PLAYING){
                    EvtavioPlugin.getInstance().resumePausedAd()
                }
                else {
                    playerHolder?.play()
                }
            }

            // Activating the session lets it receive media buttons; onStop and the finished path
            // deactivate it.
            mediaSession.isActive = true
            // The analytics event is logged only when the id resolves to a chapter.
            chapterId?.let { id ->
                GPBibleService.getChapter(id)?.let { chapter ->
                    Util.logChapterEvent(this@PlayerService, chapter, "ChapterAudioStarted")
                }
            }
        }

        override fun onPause() {
            if (AdManager.audioAdPlaying.value == true) {
                return
            }

            // Mirrors onPlay, so an Evtavio ad in PLAYING status is paused instead of the player.
            if(EvtavioPlugin.getInstance().adStatus == AdStatus.PLAYING){
                EvtavioPlugin.getInstance().pauseAd()
            }
            else{
                playerHolder?.pause()
            }

            chapterId?.let { id ->
                GPBibleService.getChapter(id)?.let { chapter ->
                    Util.logChapterEvent(this@PlayerService, chapter, "ChapterAudioPaused")
                }
            }
        }

        override fun onStop() {
            if (AdManager.audioAdPlaying.value == true) {
                return
            }

            // Clearing auto-play first means any later finished report takes the stop path instead
            // of fetching the next chapter.
            autoPlayNext = false
            playerHolder?.release()
            mediaSession.isActive = false
            chapterId?.let { id ->
                GPBibleService.getChapter(id)?.let { chapter ->
                    Util.logChapterEvent(this@PlayerService, chapter, "ChapterAudioStopped")
                }
            }
        }

        override fun onSeekTo(pos: Long) {
            if (AdManager.audioAdPlaying.value == true) {
                return
            }

            // The Long position is truncated to Int for the holder.
            playerHolder?.seekTo(pos.toInt())
        }
    }

    /**
     * Every kind of loss pauses the player, and a gain does nothing, so playback does not resume
     * by itself after a transient loss.
     */
    private val audioFocusListener = object: AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> playerHolder?.pause()
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> playerHolder?.pause()
                AudioManager.AUDIOFOCUS_LOSS -> playerHolder?.pause()
            }
        }
    }

    private val becomingNoisyReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Routing through onPause applies the ad gate and pauses an Evtavio ad too. The
            // receiver is registered only while playback is reported as playing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent!!.action) {
                mediaSessionCallback.onPause()
            }
        }
    }

    override fun onCreate() {
        // Promotes the service to foreground at once. The BUFFERING branch is the only one that
        // calls startForeground. currentTitle may still be null here.
        refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_BUFFERING)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The attributes mark the stream as spoken media. Focus is never delayed, and the
            // listener is told to pause rather than duck.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(audioFocusListener)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true)
                .setAudioAttributes(audioAttributes).build()
        }

        mediaSession = MediaSessionCompat(this, "PlayerService").apply {
            // These flags let the session receive media buttons and transport controls.
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        }
        
        mediaSession.setCallback(mediaSessionCallback)

        // Inside apply, this is the application context, so the intents and PendingIntents below
        // are built from it.
        applicationContext.apply {
            val intent = Intent(this, VersesActivity::class.java)
            // The session activity opens VersesActivity with no extras, unlike the notification's
            // content intent, which carries the chapter id.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            mediaSession.setSessionActivity(pendingIntent)

            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON, null, this,
                MediaButtonReceiver::class.java)
            mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE))
            playerHolder = MediaPlayerHolder(this)
            // This adapter is the holder's only listener. It updates the service first and then
            // forwards every report to the binder listeners.
            playerHolder?.setPlaybackInfoListener(object: PlaybackInfoListener() {
                override fun onDurationChanged(duration: Int) {
                    for (playbackInfoListener in playbackInfoListeners)
                        playbackInfoListener.onDurationChanged(duration)
                }

                override fun onPositionChanged(position: Int) {
                    for (playbackInfoListener in playbackInfoListeners)
                        playbackInfoListener.onPositionChanged(position)
                }

                override fun onStateChanged(state: Int) {
                    // Player states: 0 playing, 1 paused, 3 finished
                    when (state) {
                        0 -> {
                            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                            refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_PLAYING)
                            // Registered on each play report, so play, pause and play again
                            // registers, unregisters and registers the receiver once more.
                            this@PlayerService.registerReceiver(becomingNoisyReceiver,
                                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                        }
                        1 -> {
                            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
                            refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_PAUSED)
                            // unregisterReceiver throws IllegalArgumentException for a receiver
                            // that is not registered, for example on a pause report before any
                            // play report.
                            try {
                                this@PlayerService.unregisterReceiver(becomingNoisyReceiver)
                            } catch (e: IllegalArgumentException) {
                            }
                        }
                        3 -> {
                            // Either return leaves onStateChanged entirely, so for this report
                            // neither branch below runs and the forwarding loop is skipped.
                            val finishedChapterId = chapterId ?: return
                            val finishedChapter = GPBibleService.getChapter(finishedChapterId) ?: return
                            val nextChapter = GPBibleService.nextChapter(finishedChapter)
                            if (autoPlayNext && nextChapter != null) {
                                // The id and title move to the next chapter before the
                                // asynchronous fetch, so the metadata and notifications built
                                // afterward show it.
                                chapterId = nextChapter.id
                                currentTitle = nextChapter.title

                                GPBibleService.getChapterAudio(nextChapter) { _, error, uri ->
                                    // Without the next chapter's audio the service goes back to
                                    // the chapter that played and ends as with auto-play off.
                                    if (error != null) {
                                        chapterId = finishedChapter.id
                                        currentTitle = finishedChapter.title
                                        autoPlayNext = false
                                        playerHolder?.release()
                                        return@getChapterAudio
                                    }
                                    // The fetched URI becomes currentUrl, so a later STOPPED-state
                                    // play reloads this chapter.
                                    currentUrl = uri.toString()

                                    // If an ad starts, its STARTED callback pauses the player
                                    // loaded below, and FINISHED plays it again.
                                    if (AdManager.canPlayAudioAd()) {
                                        EvtavioPlugin.getInstance().playBackgroundAd("background_300x250")
                                    }

                                    playerHolder?.loadMedia(currentUrl)
                                    playerHolder?.play()
                                    updateMetadataFromTrack()
                                    // Publishes the new chapter to collectors of
                                    // currentChapterPlaying.
                                    PlayerService.updatePlayingChapter(nextChapter)
                                    Util.logChapterEvent(this@PlayerService, nextChapter, "AutoPlayNextChapter")
                                }
                            } else {
                                // Teardown order: release the player, deactivate the session,
                                // publish STOPPED (which leaves foreground), unregister the
                                // receiver, abandon focus and stop the service.
                                playerHolder?.release()

                                mediaSession.isActive = false

                                // Sets currentState to STOPPED, so a later onPlay loads media
                                // instead of resuming.
                                setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)
                                // STOPPED reaches the else branch, which leaves foreground and
                                // removes the notification.
                                refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_STOPPED)

                                try {
                                    this@PlayerService.unregisterReceiver(becomingNoisyReceiver)
                                } catch (e: IllegalArgumentException) {
                                }

                                if (audioFocusRequested) {
                                    audioFocusRequested = false
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        audioManager.abandonAudioFocusRequest(audioFocusRequest)
                                    else
                                        audioManager.abandonAudioFocus(audioFocusListener)
                                }
                                stopSelf()
                            }
                        }
                    }

                    // Runs after the service's own handling. In the auto-play case it runs before
                    // the fetch callback has necessarily fired.
                    for (playbackInfoListener in playbackInfoListeners)
                        playbackInfoListener.onStateChanged(state)
                }
            })
        }

        // Registered for the service's lifetime and removed in onDestroy.
        EvtavioPlugin.getInstance().setCallbacks(this)
    }

    override fun onDestroy() {
        // The session is released before the player, and the service then detaches from the
        // plugin.
        mediaSession.release()
        playerHolder?.release()
        EvtavioPlugin.getInstance().removeCallbacks(this)

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // handleIntent acts only on ACTION_MEDIA_BUTTON intents, dispatching them to the session
        // callback; other intents pass through to the checks below.
        MediaButtonReceiver.handleIntent(mediaSession, intent)

        // Each extra overwrites its field only when present, so an intent without a URL keeps the
        // previous one.
        intent?.getStringExtra(INTENT_ARG_URL)?.let { currentUrl = it }
        intent?.getStringExtra(INTENT_ARG_TITLE)?.let { currentTitle = it }
        intent?.getStringExtra(INTENT_ARG_CHAPTER_ID)?.let {
            chapterId = it
            // The chapter it is started for is announced too, so the replayed value is always the
            // chapter it plays.
            GPBibleService.getChapter(it)?.let { chapter -> updatePlayingChapter(chapter) }
        }
        // Unlike the extras above, this is reset on every non-null intent. A notification stop
        // intent or a media button intent carries no auto-play extra, so it sets autoPlayNext to
        // false.
        intent?.let { autoPlayNext = it.getBooleanExtra(INTENT_ARG_AUTO_PLAY, false) }

        // Stop is ignored while an audio ad plays. Otherwise user-stop listeners hear of it before
        // onStop releases the player.
        if (intent?.action == INTENT_ACTION_MEDIA_STOP && AdManager.audioAdPlaying.value != true) {
            autoPlayNext = false
            for (userStoppedPlaybackListener in userStoppedPlaybackListeners)
                userStoppedPlaybackListener()
            mediaSessionCallback.onStop()
        }

        // Play goes through onPlay only when no Evtavio ad is PLAYING, and onPlay then handles
        // focus and loading.
        if (intent?.action == INTENT_ACTION_MEDIA_PLAY
            && EvtavioPlugin.getInstance().adStatus != AdStatus.PLAYING) {
            mediaSessionCallback.onPlay()
        }

        // With START_STICKY the system may restart the service with a null intent, which the
        // intent?. checks above allow for.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind gets a new binder, but every binder reads and changes the same service state.
        return PlayerServiceBinder()
    }

    inner class PlayerServiceBinder: Binder() {
        /**
         * Lets clients build a MediaControllerCompat for this session.
         */
        val mediaSessionToken: MediaSessionCompat.Token
            get() = mediaSession.sessionToken

        /**
         * Reads 0 when there is no holder; duration below does the same.
         */
        val currentPosition: Int
            get() = playerHolder?.currentPosition ?: 0

        val duration: Int
            get() = playerHolder?.duration ?: 0

        fun addPlaybackInfoListener(playbackInfoListener: PlaybackInfoListener) {
            playbackInfoListeners.add(playbackInfoListener)
        }

        fun removePlaybackInfoListener(playbackInfoListener: PlaybackInfoListener) {
            playbackInfoListeners.remove(playbackInfoListener)
        }

        fun addUserStoppedPlaybackActionListener(userStoppedPlaybackListener: () -> Unit) {
            userStoppedPlaybackListeners.add(userStoppedPlaybackListener)
        }

        fun removeUserStoppedPlaybackActionListener(userStoppedPlaybackListener: () -> Unit) {
            userStoppedPlaybackListeners.remove(userStoppedPlaybackListener)
        }

        // Add methods for IEvtavioCallback
        fun addEvtavioAdPlaybackListener(callbackListener: IEvtavioCallback) {
            // Passes the callback straight to the plugin; the binder keeps no list of these.
            EvtavioPlugin.getInstance().setCallbacks(callbackListener)
        }

        fun removeEvtavioAdPlaybackListener(callbackListener: IEvtavioCallback) {
            EvtavioPlugin.getInstance().removeCallbacks(callbackListener)
        }
    }

    private fun setMediaPlaybackState(state: Int) {
        // Stored before publishing so onPlay sees the same state the session shows.
        currentState = state

        val playbackState = PlaybackStateCompat.Builder()
        // While playing, the session offers pause; otherwise it offers play. Toggle and stop are
        // offered in every state.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackState.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                    or PlaybackStateCompat.ACTION_PAUSE
                    or PlaybackStateCompat.ACTION_STOP)
        } else {
            playbackState.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                    or PlaybackStateCompat.ACTION_PLAY
                    or PlaybackStateCompat.ACTION_STOP)
        }
        // The position is unknown at speed 0, so controllers get no progress from the session;
        // position reaches clients through the binder and the listeners instead.
        playbackState.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
        mediaSession.setPlaybackState(playbackState.build())
    }

    private fun updateMetadataFromTrack() {
        metadataBuilder.apply {
            // The title may be null when no title extra was given.
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
        }
        mediaSession.setMetadata(metadataBuilder.build())
    }

    /**
     * PLAYING and PAUSED only re-post the notification, BUFFERING enters foreground, and any other
     * state leaves foreground with its notification removed. From onCreate, BUFFERING starts
     * foreground under NOTIFICATION_ID, and a later play report re-posts under the same id,
     * replacing that notification.
     */
    private fun refreshNotificationAndForegroundStatus(playbackState: Int) {
        when (playbackState) {
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_PAUSED -> {
                // Without the notification permission the update is skipped, and the foreground
                // notification from BUFFERING stays unchanged.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                NotificationManagerCompat.from(this)
                    .notify(NOTIFICATION_ID, getNotification(playbackState))
            }
            PlaybackStateCompat.STATE_BUFFERING -> {
                startForeground(NOTIFICATION_ID, getNotification(playbackState))
            }
            else -> {
                // Both calls leave foreground and remove the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                else
                    stopForeground(true)
            }
        }
    }

    private fun getNotification(playbackState: Int): Notification {
        // The explicit component sends this action back to onStartCommand. Swiping the
        // notification away, the stop action and the cancel button all trigger the stop branch
        // there.
        val stopServiceIntent = Intent(INTENT_ACTION_MEDIA_STOP).apply {
            component = ComponentName(this@PlayerService, PlayerService::class.java)
        }
        val pendingDeleteIntent = PendingIntent.getService(
            this, 0, stopServiceIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(
            this, getString(R.string.player_notification_channel_id)
        )
            .setContentTitle(currentTitle)
            .apply {
                // No text is set for any other state; only these three reach this builder.
                when (playbackState) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        setContentText("Jwe")
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        setContentText("pòz")
                    }
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        setContentText("Loading")
                    }
                }
            }

        builder.setDeleteIntent(pendingDeleteIntent)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val intent = Intent(applicationContext, VersesActivity::class.java)
        // The extras let VersesActivity open on the playing chapter and know the player is active.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra(VersesActivity.KEY_CHAPTER_ID, chapterId)
        intent.putExtra(VersesActivity.KEY_PLAYER_IS_ACTIVE, true)
        // The time-based request code gives each build its own PendingIntent, so older
        // notifications do not share one entry whose extras get overwritten.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)

        // For PLAYING or BUFFERING the pause action sits at index 0, for PAUSED the play action
        // does, and stop always lands at index 1. That lets the compact view show (0, 1) as toggle
        // and stop.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING
            || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.pause, "pòze",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)
                )
            )
        }

        if (playbackState == PlaybackStateCompat.STATE_PAUSED) {
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.play, "Jwe",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)
                )
            )
        }

        builder.addAction(
            NotificationCompat.Action(R.drawable.stop,"Sispann", pendingDeleteIntent)
        )

        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(pendingDeleteIntent)
        )

        builder.setSmallIcon(R.mipmap.ic_launcher)

        // The launcher bitmap is decoded again on every notification build.
        builder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources,
            R.mipmap.ic_launcher))

        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary))

        return builder.build()
    }

    companion object {
        /**
         * The same id is used by startForeground and notify, so each update replaces the
         * foreground notification.
         */
        val NOTIFICATION_ID = 1102012
        val INTENT_ARG_URL = "com.ralvolio.haitianbible.playerservice.arg.url"
        val INTENT_ARG_CHAPTER_ID = "com.ralvolio.haitianbible.playerservice.arg.chapterid"
        val INTENT_ARG_TITLE = "com.ralvolio.haitianbible.playerservice.arg.title"
        val INTENT_ARG_AUTO_PLAY = "com.ralvolio.haitianbible.playerservice.arg.autoplay"
        val INTENT_ACTION_MEDIA_STOP = "com.ralvolio.intent.action.MEDIA_STOP"
        val INTENT_ACTION_MEDIA_PLAY = "com.ralvolio.intent.action.MEDIA_PLAY"

        /**
         * Emissions run on the main dispatcher.
         */
        val scope = CoroutineScope(Dispatchers.Main)

        /**
         * With replay = 1, a new collector immediately receives the most recently announced
         * chapter.
         */
        private val _currentChapterPlaying = MutableSharedFlow<GPChapter>(replay = 1)
        val currentChapterPlaying = _currentChapterPlaying.asSharedFlow()

        /**
         * The emit is launched on scope, so code that cannot suspend, such as onStartCommand and
         * the fetch callback, can still announce a chapter.
         */
        fun updatePlayingChapter(chapter: GPChapter) {
            scope.launch {
                _currentChapterPlaying.emit(chapter)
            }
        }
    }

    override fun onAdDataAvailable(adData: EvtavioAdData) {
        // Only logs an analytics event; nothing is played here.
        FirebaseAnalytics.getInstance(BibleApplication.application.applicationContext).
        logEvent("audio_ad_requested", null)
    }

    override fun onAdPlaybackStatusChanged(
        adSequence: EvtavioAdSequence?,
        status: AdPlaybackStatus
    ) {
        // STARTED sets the AdManager flag that gates the session callbacks and the stop intent,
        // then pauses the player. FINISHED clears the flag and calls play on the holder.
        when (status) {
            AdPlaybackStatus.STARTED -> {
                AdManager.setAudioAdPlayingState(true)
                playerHolder?.pause()
            }
            AdPlaybackStatus.FINISHED -> {
                AdManager.setAudioAdPlayingState(false)
                playerHolder?.play()
                FirebaseAnalytics.getInstance(BibleApplication.application.applicationContext).
                logEvent("audio_ad_played", null)
            }
            else -> { }
        }
    }

    /**
     * These plugin callbacks take no action.
     */
    override fun onSDKInitialized(status: InitializationStatus) {

    }

    override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
    }

    override fun onAdClicked(adUnitId: String) {
    }

    override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) {
    }

    override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {

    }
}
