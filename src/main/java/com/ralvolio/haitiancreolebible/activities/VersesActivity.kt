/*
 * Shows one Bible chapter as a Creole verse list with an optional English list beside it, and
 * plays the chapter's audio either through a bound local player service or a Google Cast session.
 * onCreate loads both chapters from vm.chapterId, builds the lists and restores edit, full-screen,
 * split and player state, while showChapter later swaps chapters in place. The pause, stop, toggle
 * and seek paths each check for a connected Cast session first and otherwise go through the media
 * controller created when the service binds. Player, Cast and ad callbacks all write into the same
 * audio toolbar. The audio menu item is only made visible once getAudio has set vm.audioUrl.
 */
package com.ralvolio.haitiancreolebible.activities

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.appodeal.ads.Appodeal
import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.StorageException
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.adapters.VersesAdapter
import com.ralvolio.haitiancreolebible.databinding.ActivityVersesBinding
import com.ralvolio.haitiancreolebible.media.PlaybackInfoListener
import com.ralvolio.haitiancreolebible.model.GPChapter
import com.ralvolio.haitiancreolebible.model.GPVerse
import com.ralvolio.haitiancreolebible.services.ActionTrottleManager
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.BibleLanguage
import com.ralvolio.haitiancreolebible.services.BookmarkService
import com.ralvolio.haitiancreolebible.services.GPBibleService
import com.ralvolio.haitiancreolebible.services.PlayerService
import com.ralvolio.haitiancreolebible.services.RCValues
import com.ralvolio.haitiancreolebible.services.SettingManager
import com.ralvolio.haitiancreolebible.util.Util
import com.ralvolio.haitiancreolebible.util.toTimeFormat
import com.ralvolio.haitiancreolebible.viewmodels.VersesActivityVM
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import kotlinx.coroutines.launch

class VersesActivity : UpSellActivity() {

    /**
     * Lazy because an activity's application is not available until the activity is attached,
     * which happens after property initializers run; the factory gives the view model saved-state
     * support.
     */
    private val vmFactory by lazy { SavedStateViewModelFactory(application, this) }
    val vm: VersesActivityVM by viewModels { vmFactory }

    internal lateinit var binding: ActivityVersesBinding
    private var mediaControllerCompat: MediaControllerCompat? = null
    private var tracker: SelectionTracker<Long>? = null
    private var serviceConnection: ServiceConnection? = null
    private var playerServiceBinder: PlayerService.PlayerServiceBinder? = null
    private var isActivityResumed = false
    private var userStoppedPlayback = false
    /**
     * Verses named in vm.highlightedVerses, resolved against the Creole chapter in onCreate; stays
     * null when none were given. Their numbers go to both adapters, and the first one is scrolled
     * to.
     */
    private var highlightedVerses: Array<GPVerse>? = null

    /**
     * Both chapters are set in onCreate from vm.chapterId and replaced by showChapter; the English
     * one keeps its previous value when the English lookup returns null.
     */
    internal lateinit var creoleChapter: GPChapter
    internal lateinit var englishChapter: GPChapter
    internal lateinit var creoleListAdapter: VersesAdapter
    internal lateinit var englishListAdapter: VersesAdapter

    companion object {
        const val KEY_CHAPTER_ID = "KEY_CHAPTER_ID"
        const val KEY_VERSES = "KEY_VERSES"
        const val KEY_PLAYER_IS_ACTIVE = "KEY_PLAYER_IS_ACTIVE"
    }

    /**
     * Receives updates from the bound player service; positions and durations go straight into the
     * seek bar, so its max and progress are in the service's units.
     */
    private val playbackInfoListener: PlaybackInfoListener = object : PlaybackInfoListener() {

        override fun onPositionChanged(position: Int) {
            binding.audioSeekBar.progress = position
            binding.progressTextView.text = position.toTimeFormat()
        }

        override fun onDurationChanged(duration: Int) {
            binding.audioSeekBar.max = duration
        }

        // State 0 shows the audio toolbar with a pause icon, 1 switches to the play icon, 3 hides
        // the toolbar, and 4 and 5 show and hide the loading spinner; any other value is ignored.
        override fun onStateChanged(state: Int) {
            // state values as reported by the player service
            when (state) {
                0 -> {
                    showAudioToolbar()
                    binding.playPauseButton.setImageResource(R.drawable.pause)
                }
                1 -> {
                    binding.playPauseButton.setImageResource(R.drawable.play)
                }
                3 -> {
                    hideAudioToolbar()
                }
                4 -> {
                    binding.audioProgressBar.visibility = View.VISIBLE
                }
                5 -> {
                    binding.audioProgressBar.visibility = View.INVISIBLE
                }
            }
        }
    }

    private val userStoppedPlaybackListener: (() -> Unit) = {
        userStoppedPlayback = true
    }

    private fun getUserStoppedPlayback(): Boolean {
        val stopped = userStoppedPlayback
        userStoppedPlayback = false

        return stopped
    }

    /**
     * Order matters here: the chapters must be loaded before the title, audio lookup and verse
     * lists use them, and the tracker exists only after setupVersesList, which is why its saved
     * selection is restored last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVersesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display awake while the chapter is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        vm.importIntent(intent)

        // Without a chapter id there is nothing to show, so the activity closes before any
        // lateinit chapter is read.
        if (vm.chapterId == null) {
            finish()
            return
        }

        vm.chapterId?.let { chapterId ->
            GPBibleService.getChapter(chapterId)?.let { gpChapter ->
                creoleChapter = gpChapter
            }

            GPBibleService.getChapter(chapterId, BibleLanguage.English)?.let { gpChapter ->
                englishChapter = gpChapter
            }
        }

        // Created on every launch but bound only when a player is already active or playback
        // starts; on connect it wires this screen's listeners into the service and syncs the seek
        // bar and play/pause icon with the service's current state.
        serviceConnection = object: ServiceConnection {

            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                playerServiceBinder = service as PlayerService.PlayerServiceBinder
                playerServiceBinder?.let { serviceBinder ->
                    mediaControllerCompat = MediaControllerCompat(this@VersesActivity, serviceBinder.mediaSessionToken)
                    serviceBinder.addPlaybackInfoListener(playbackInfoListener)
                    serviceBinder.addUserStoppedPlaybackActionListener(userStoppedPlaybackListener)
                    serviceBinder.addEvtavioAdPlaybackListener(audioAdCallback)

                    binding.audioSeekBar.max = serviceBinder.duration
                    binding.audioSeekBar.progress = serviceBinder.currentPosition
                    binding.progressTextView.text = serviceBinder.currentPosition.toTimeFormat()

                    // The icon follows the media session's state at bind time; later changes
                    // arrive through playbackInfoListener.
                    if (mediaControllerCompat?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                        binding.playPauseButton.setImageResource(R.drawable.pause)
                    } else {
                        binding.playPauseButton.setImageResource(R.drawable.play)
                    }
                }
            }

            // Clears both references, so later transport calls through mediaControllerCompat do
            // nothing until the service binds again.
            override fun onServiceDisconnected(name: ComponentName?) {
                playerServiceBinder = null
                mediaControllerCompat = null
            }
        }

        // For example, a book displayed as Matye at chapter 3 gives the title "Matye Ch. 3".
        title = "${creoleChapter.book?.get()?.displayName} Ch. ${creoleChapter.number}"
        updateScreenName()

        setupListeners()

        // A restored view model may already hold the URL; otherwise the lookup starts now.
        if (vm.audioUrl == null) {
            getAudio(creoleChapter)
        }

        // The list is comma-separated and matched as strings against verse numbers: "3,5" picks
        // the verses numbered 3 and 5, and numbers with no matching verse are dropped.
        if (vm.highlightedVerses != null) {
            val verses = arrayListOf<GPVerse>()
            vm.highlightedVerses?.split(',')?.iterator()?.forEach { verseNumber ->
                creoleChapter.verses.firstOrNull { it.number == verseNumber }?.let { verse ->
                    verses.add(verse)
                }
            }

            highlightedVerses = verses.toTypedArray()
        }

        setupVersesList()

        // Restores the player after recreation. With a connected Cast session the toolbar is shown
        // and synced from the remote client; otherwise the activity binds with flags 0, which
        // attaches only to a PlayerService that is still running and does not create one.
        if (vm.playerIsActive) {
            val castContext = CastContext.getSharedInstance(this)
            val sessionManager = castContext.sessionManager

            if (sessionManager.currentCastSession?.isConnected == true) {
                showAudioToolbar(animated = false)
                sessionManager.currentCastSession?.remoteMediaClient?.let { client ->
                    if (client.isPlaying) {
                        binding.playPauseButton.setImageResource(R.drawable.pause)
                    } else if (client.isPaused) {
                        binding.playPauseButton.setImageResource(R.drawable.play)
                    }

                    binding.audioSeekBar.max = client.streamDuration.toInt()
                    binding.audioSeekBar.progress = client.approximateStreamPosition.toInt()
                }
            } else {
                val intent = Intent(applicationContext, PlayerService::class.java)
                bindService(intent, serviceConnection!!, 0)
                showAudioToolbar(animated = false)
            }
        }

        // Re-applies the saved edit, full-screen and split states; toggleBars hides the bars here
        // because the action bar starts out showing.
        if (vm.isInEditMode) {
            enterEditMode()
        }

        if (vm.isFullScreen) {
            toggleBars()
        }

        if (vm.inSplitMode) {
            binding.breakGuideline.setGuidelinePercent(0.5f)
            binding.langDivider.visibility = View.VISIBLE
            binding.englishVersesRv.visibility = View.VISIBLE
        } else {
            binding.breakGuideline.setGuidelinePercent(1.0f)
            binding.langDivider.visibility = View.GONE
            binding.englishVersesRv.visibility = View.GONE
        }

        // Must follow setupVersesList, which creates the tracker; restoring earlier would find
        // tracker null and lose the selection.
        savedInstanceState?.let {
            tracker?.onRestoreInstanceState(it)
        }
    }

    /**
     * Undoes what onResume registers, so Cast session and remote client callbacks stop while the
     * screen is paused.
     */
    override fun onPause() {
        super.onPause()
        EvtavioPlugin.getInstance().pauseLifeCycle()
        isActivityResumed = false

        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        sessionManager.removeSessionManagerListener(sessionManagerListener)

        sessionManager.currentCastSession?.remoteMediaClient?.let { client ->
            client.unregisterCallback(remoteMediaClientCallback)
            client.removeProgressListener(remoteMediaClientProgressCallback)
        }
    }

    /**
     * Registers the Cast session listener and, when a session already has a remote client, its
     * status callback and a progress listener called every 1000 ms. The bookmark icon is refreshed
     * from BookmarkService each time.
     */
    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        EvtavioPlugin.getInstance().resumeLifeCycle()
        creoleChapter.let {
            updateBookmarkUi(it)
        }

        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        sessionManager.addSessionManagerListener(sessionManagerListener)

        sessionManager.currentCastSession?.remoteMediaClient?.let {  client ->
            client.registerCallback(remoteMediaClientCallback)
            client.addProgressListener(remoteMediaClientProgressCallback, 1000L)
        }

        // The banner is shown first and hidden later, asynchronously, only if the purchase info
        // says ads are disabled.
        showBanner()
        hideBannerIfAdsDisabled()
    }

    /**
     * unbindService throws IllegalArgumentException when this connection was never bound, as when
     * no player was started here; the exception is swallowed for that case.
     */
    override fun onDestroy() {
        serviceConnection?.let {
            try {
                unbindService(it)
            } catch (e: IllegalArgumentException) { }
        }

        // Listeners are removed from the service so it stops calling into this destroyed activity.
        playerServiceBinder?.removePlaybackInfoListener(playbackInfoListener)
        playerServiceBinder?.removeUserStoppedPlaybackActionListener(userStoppedPlaybackListener)
        playerServiceBinder?.removeEvtavioAdPlaybackListener(audioAdCallback)

        // Resets the shared ad-playing flag so it does not stay true after this screen is gone.
        AdManager.setAudioAdPlayingState(false)
        super.onDestroy()
    }

    /**
     * Back is ignored while an audio ad plays; otherwise playback stops before the activity
     * closes.
     */
    override fun onBackPressed() {
        if (AdManager.audioAdPlaying.value) {
            return
        }

        stopPlayback()
        super.onBackPressed()
    }

    /**
     * Saves the verse selection so onCreate can restore it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        tracker?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu ?: return false

        menuInflater.inflate(R.menu.verses_activity_menu, menu)

        // getAudio calls invalidateOptionsMenu when the URL arrives, so this runs again and the
        // item appears.
        if (vm.audioUrl != null) {
            menu.findItem(R.id.audio_item)?.isVisible = true
        }

        // The select item's title reflects edit mode and is refreshed through
        // invalidateOptionsMenu after each toggle.
        if (vm.isInEditMode) {
            menu.findItem(R.id.toggle_select)?.title = "Fè"
        } else if (!vm.isInEditMode) {
            menu.findItem(R.id.toggle_select)?.title = "Chwazi"
        }

        // Wires the Cast button into its menu item.
        CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.audio_item -> {
                // Taps within 500 ms of the last accepted one are ignored, and so are taps during
                // an audio ad; both still consume the event.
                if (!ActionTrottleManager.canTakeAction("com.example.activities.verses.optionsmenu.audio", 500L)) {
                    return true
                }

                if (AdManager.audioAdPlaying.value) {
                    return true
                }

                // vm.playerIsActive is set by showAudioToolbar and cleared by hideAudioToolbar, so
                // it decides between starting and stopping.
                if (!vm.playerIsActive) {
                    showAudioToolbar()
                    startAudioPlayback()
                } else {
                    stopPlayback()
                    hideAudioToolbar()
                }

                true
            }
            R.id.toggle_select -> {
                // The menu is rebuilt so the select item's title switches.
                setEditMode(!vm.isInEditMode)
                invalidateOptionsMenu()

                true
            }
            R.id.split_view -> {
                if (vm.inSplitMode) {
                    exitSplitMode()
                } else {
                    enterSplitMode()
                }

                true
            }
            else -> { super.onOptionsItemSelected(item) }
        }
    }

    /**
     * Builds both verse lists. Only the Creole list gets the selection tracker and the scroll
     * listener; both get the highlighted verse numbers and toggle the bars on tap.
     */
    private fun setupVersesList() {
        val creoleAdapter = VersesAdapter(
            creoleChapter.verses,
            highlightedVerses?.map { it.number }?.toTypedArray()
        )

        binding.creoleVersesRv.layoutManager = LinearLayoutManager(this@VersesActivity)
        binding.creoleVersesRv.adapter = creoleAdapter
        // canScrollVertically(1) is false at the bottom; the check on the action bar keeps this
        // from hiding bars that are already showing.
        binding.creoleVersesRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // bring the bars back once the end of the chapter is reached
                if (!binding.creoleVersesRv.canScrollVertically(1) && supportActionBar?.isShowing == false) {
                    toggleBars()
                }
            }
        })

        creoleAdapter.onClickListener = {
            toggleBars()
        }

        // Keys are Longs with long storage so the selection survives onSaveInstanceState; any key
        // may be selected, including the -1 that enterEditMode adds.
        val selectionTracker = SelectionTracker.Builder<Long>(
            "verseSelection",
            binding.creoleVersesRv,
            VersesAdapter.VersesItemKeyProvider(binding.creoleVersesRv),
            VersesAdapter.VerseDetailsLookup(binding.creoleVersesRv),
            StorageStrategy.createLongStorage()
        )
            .withSelectionPredicate(SelectionPredicates.createSelectAnything())
            .build()

        // The share button follows whether anything is selected, the -1 key from edit mode
        // included.
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                if (tracker?.hasSelection() == true) {
                    showShareButton()
                } else {
                    hideShareButton()
                }
            }
        })

        // Stored in the field used by the share handler, edit mode and state saving.
        tracker = selectionTracker

        creoleAdapter.tracker = selectionTracker
        creoleListAdapter = creoleAdapter

        // populate english verses
        val englishAdapter = VersesAdapter(englishChapter.verses, highlightedVerses?.map {
            it.number
        }?.toTypedArray())

        binding.englishVersesRv.layoutManager = LinearLayoutManager(
            this@VersesActivity
        )
        binding.englishVersesRv.adapter = englishAdapter
        englishAdapter.onClickListener = {
            toggleBars()
        }

        englishListAdapter = englishAdapter

        // Scrolls the Creole list to the first highlighted verse after a 1000 ms delay posted on
        // the view.
        highlightedVerses?.firstOrNull()?.let { first ->
            val index = creoleChapter.verses.indexOf(first)
            binding.creoleVersesRv.postDelayed({
                binding.creoleVersesRv.smoothScrollToPosition(index)
            }, 1000L)
        }
    }

    /**
     * Wires the toolbar buttons, seek bar and share button, and starts two collectors tied to the
     * STARTED state.
     */
    private fun setupListeners() {
        // Chapter buttons mark playback as user-stopped before moving, because goToPrevChapter and
        // goToNextChapter stop any audio.
        binding.prevBtn.setOnClickListener {
            userStoppedPlayback = true
            goToPrevChapter()
        }

        binding.nextBtn.setOnClickListener {
            userStoppedPlayback = true
            goToNextChapter()
        }

        // Toggles the bookmark; only saving is logged as an event.
        binding.saveBookmarkBtn.setOnClickListener {
            creoleChapter.let {
                if (BookmarkService.isBookmarked(it)) {
                    BookmarkService.removeBookmark(it)
                } else {
                    BookmarkService.saveBookmark(it)
                    Util.logChapterEvent(this, it, "Bookmark")
                }

                updateBookmarkUi(it)
            }
        }

        binding.stopButton.setOnClickListener {
            stopPlayback()
            hideAudioToolbar()
        }

        binding.playPauseButton.setOnClickListener {
            togglePlayback()
        }

        // On the Cast path the seek bar holds the milliseconds reported by the progress listener;
        // the label updates for both user drags and programmatic changes.
        binding.audioSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.progressTextView.text = progress.toTimeFormat()
            }

            // Touching the thumb pauses playback; releasing it seeks to the thumb position and
            // resumes, on Cast through the seek's resume state and locally through play after
            // seekTo.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                pausePlayback()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val castContext = CastContext.getSharedInstance(this@VersesActivity)
                val sessionManager = castContext.sessionManager
                if (sessionManager.currentCastSession?.isConnected == true) {
                    seekBar?.let { bar ->
                        sessionManager.currentCastSession?.remoteMediaClient?.seek(MediaSeekOptions.Builder()
                            .setPosition(bar.progress.toLong())
                            .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
                            .build()
                        )
                    }
                } else {
                    seekBar?.let { bar ->
                        mediaControllerCompat?.transportControls?.seekTo(bar.progress.toLong())
                        mediaControllerCompat?.transportControls?.play()
                    }
                }
            }
        })

        // Builds the shared text in ascending key order. For selection {-1, 7, 3}: -1 is dropped,
        // the keys sort to [3, 7], and the text is the book name and chapter, "3. ..." and "7.
        // ...", the invitation line, and the remote-config link if non-empty, all joined with
        // blank lines.
        binding.shareBtn.setOnClickListener {
            tracker?.selection?.let {
                // filter out the select all number
                val selectedKeys = it.filter { number -> number > 0 }
                if (selectedKeys.isEmpty()) {
                    Toast.makeText(this, "Tanpri chwazi vèsè", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                val sortedKeys = selectedKeys.sorted()
                val selectedVerses = sortedKeys.map { key ->
                    creoleChapter.verses.first { verse ->
                        verse.number == key.toString()
                    }
                }

                val strings = selectedVerses.map { verse ->
                    "${verse.number}. ${verse.scripture}"
                }

                val shareableStrings = strings.toMutableList()
                shareableStrings.add(0, "${creoleChapter.book?.get()?.name} - ${creoleChapter.number}")
                shareableStrings.add("Pou kontinye li pawòl Bondye a, download app a kounye a!")

                val downloadUrl = RCValues.string(RCValues.KEY_SHARE_APP_LINK)
                if (downloadUrl.isNotEmpty()) {
                    shareableStrings.add(downloadUrl)
                }

                val clipboardString = shareableStrings.joinToString("\n\n")

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, clipboardString)
                    type = "text/plain"
                }

                // Edit mode ends before the chooser opens, which clears the selection.
                setEditMode(false)
                startActivity(Intent.createChooser(sendIntent, "Pataje"))
                Util.logChapterEvent(this, creoleChapter, "VersesShared")
            }
        }

        // repeatOnLifecycle runs the block each time the activity reaches STARTED and cancels it
        // at STOPPED. The chapter collector needs its own launch because collect suspends until
        // its flow completes, and the ad collector after it would otherwise never start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The page follows the chapter that auto-play moved the player service to, while
                // the player is active, without stopping its audio.
                launch {
                    // Comparing ids keeps the chapter already on screen from being reloaded when
                    // the flow delivers it.
                    PlayerService.currentChapterPlaying.collect { chapter ->
                        if (vm.playerIsActive && chapter.id != creoleChapter.id) {
                            showChapter(chapter)
                        }
                    }
                }

                // While an audio ad plays, play/pause, stop and the chapter buttons are disabled;
                // they are re-enabled when the flag turns false.
                AdManager.audioAdPlaying.collect { isAdPlaying ->
                    binding.playPauseButton.isEnabled = !isAdPlaying
                    binding.stopButton.isEnabled = !isAdPlaying
                    binding.prevBtn.isEnabled = !isAdPlaying
                    binding.nextBtn.isEnabled = !isAdPlaying
                }
            }
        }
    }

    /**
     * Stops audio on whichever path is active, hides the player without animation and leaves edit
     * mode, then shows the previous chapter if there is one. When prevChapter returns null, the
     * page stays but playback has still stopped.
     */
    private fun goToPrevChapter() {
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        if (sessionManager.currentCastSession?.isConnected == true) {
            sessionManager.currentCastSession?.remoteMediaClient?.stop()
        } else {
            mediaControllerCompat?.transportControls?.stop()
        }

        hideAudioToolbar(animated = false)
        setEditMode(false)

        GPBibleService.prevChapter(creoleChapter)?.let { prevChapter ->
            showChapter(prevChapter)
        }
    }

    /**
     * Same as goToPrevChapter but moving forward; finished is handed to showChapter and runs when
     * the next chapter's audio URL arrives, which is how auto-play restarts audio.
     */
    private fun goToNextChapter(finished: (() -> Unit)? = null) {
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        if (sessionManager.currentCastSession?.isConnected == true) {
            sessionManager.currentCastSession?.remoteMediaClient?.stop()
        } else {
            mediaControllerCompat?.transportControls?.stop()
        }

        hideAudioToolbar(animated = false)
        setEditMode(false)

        GPBibleService.nextChapter(creoleChapter)?.let { nextChapter ->
            showChapter(nextChapter, finished)
        }
    }

    /**
     * Shows the chapter's page and looks up its audio. finished runs only when the audio URL for
     * this chapter arrives; if audio is disabled, the lookup fails or the user has moved on, it is
     * never called.
     */
    private fun showChapter(chapter: GPChapter, finished: (() -> Unit)? = null) {
        // onCreate reads vm.chapterId, so it tracks the chapter now on screen.
        vm.chapterId = chapter.id
        creoleChapter = chapter
        GPBibleService.getChapter(chapter.id, BibleLanguage.English)?.let { gpChapter ->
            englishChapter = gpChapter
        }

        ChaptersActivity.updatedChapter = chapter

        // Both adapters get new lists and are fully redrawn, and each list returns to its top.
        creoleListAdapter.verses = chapter.verses
        englishListAdapter.verses = englishChapter.verses
        creoleListAdapter.notifyDataSetChanged()
        binding.creoleVersesRv.scrollToPosition(0)
        englishListAdapter.notifyDataSetChanged()
        binding.englishVersesRv.scrollToPosition(0)

        title = "${chapter.book?.get()?.displayName} Ch. ${chapter.number}"
        updateScreenName()
        updateBookmarkUi(creoleChapter)
        // Clears the old audio URL and fetches this chapter's; finished runs only if that fetch
        // succeeds for this chapter.
        getAudio(chapter, finished)
    }

    /**
     * position is used only on the Cast path, where the session listener passes the seek bar
     * progress to continue from the same point; the local path starts the service without a
     * position.
     */
    private fun startAudioPlayback(position: Long = 0) {
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        val connected = sessionManager.currentCastSession?.isConnected == true
        if (connected) {
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
            metadata.putString(MediaMetadata.KEY_TITLE, title.toString())
            metadata.addImage(
                WebImage(Uri.parse("https://media.example/public_images/cast_img.png"))
            )

            // Without an audio URL nothing is loaded and the toolbar is not shown.
            val audioUrl = vm.audioUrl ?: return
            val mediaInfo = MediaInfo.Builder(audioUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mp3")
                .setMetadata(metadata)
                .build()

            val mediaRequest = MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setCurrentTime(position)
                .build()

           // Removing the callbacks before adding them avoids a second registration when onResume
           // already added them on this client.
           sessionManager.currentCastSession?.remoteMediaClient?.let {  client ->
                client.load(mediaRequest)
                client.unregisterCallback(remoteMediaClientCallback)
                client.registerCallback(remoteMediaClientCallback)
                client.removeProgressListener(remoteMediaClientProgressCallback)
                client.addProgressListener(remoteMediaClientProgressCallback, 1000L)
            }

            showAudioToolbar()
            Util.logChapterEvent(this@VersesActivity, creoleChapter, "ChapterAudioCastStarted")
        } else {
            // Starts PlayerService in the foreground with the cached URL, chapter id, title and
            // auto-play setting, then binds with flags 0; the start comes first so the binding has
            // a running service to attach to.
            val startServiceIntent = Intent(applicationContext, PlayerService::class.java)
            startServiceIntent.action = PlayerService.INTENT_ACTION_MEDIA_PLAY
            startServiceIntent.putExtra(PlayerService.INTENT_ARG_URL, vm.cachedAudioUrl)
            startServiceIntent.putExtra(PlayerService.INTENT_ARG_CHAPTER_ID, creoleChapter.id)
            startServiceIntent.putExtra(PlayerService.INTENT_ARG_TITLE, creoleChapter.title)
            startServiceIntent.putExtra(PlayerService.INTENT_ARG_AUTO_PLAY, SettingManager.autoPlayNextChapter)
            ContextCompat.startForegroundService(this@VersesActivity, startServiceIntent)

            bindService(startServiceIntent, serviceConnection!!, 0)
        }
    }

    /**
     * Pause, stop and toggle each route to the remote client when a Cast session is connected,
     * otherwise to the local media controller, which is null until the service binds.
     */
    private fun pausePlayback() {
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        if (sessionManager.currentCastSession?.isConnected == true) {
            sessionManager.currentCastSession?.remoteMediaClient?.pause()
        } else {
            mediaControllerCompat?.transportControls?.pause()
        }
    }

    private fun stopPlayback() {
        userStoppedPlayback = true
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        if (sessionManager.currentCastSession?.isConnected == true) {
            sessionManager.currentCastSession?.remoteMediaClient?.stop()
        } else {
            mediaControllerCompat?.transportControls?.stop()
        }
    }

    /**
     * Decides from the current player state: the remote client's isPlaying on Cast, or the
     * session's STATE_PLAYING locally. Without a bound controller nothing happens.
     */
    private fun togglePlayback() {
        val castContext = CastContext.getSharedInstance(this)
        val sessionManager = castContext.sessionManager
        if (sessionManager.currentCastSession?.isConnected == true) {
            sessionManager.currentCastSession?.remoteMediaClient?.let { client ->

                if (client.isPlaying) {
                    client.pause()
                } else {
                    client.play()
                }
            }
        } else {
            mediaControllerCompat?.let { controllerCompat ->
                if (controllerCompat.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                    controllerCompat.transportControls?.pause()
                } else {
                    controllerCompat.transportControls?.play()
                }
            }
        }
    }

    /**
     * Runs at most once per 500 ms. After a 1000 ms delay it moves to the next chapter, whose
     * audio starts once getAudio delivers its URL; when there is no next chapter nothing plays.
     */
    private fun autoPlayNextChapter() {
        if (ActionTrottleManager.canTakeAction("com.example.activities.verses.autoplaygotonextchapter", 500L)) {

            Util.logChapterEvent(this@VersesActivity, creoleChapter, "AutoPlayNextChapter")

            Handler().postDelayed({
                goToNextChapter(finished = {
                    startAudioPlayback()
                })
            }, 1000L)
        }
    }

    /**
     * Clears the old URL and rebuilds the menu first, so the audio item stays hidden while loading
     * or when remote config turns audio off.
     */
    private fun getAudio(chapter: GPChapter, finished: (() -> Unit)? = null) {
        vm.audioUrl = null
        invalidateOptionsMenu()

        if (!RCValues.bool(RCValues.KEY_AUDIO_ENABLED)) {
            return
        }

        // If chapters change twice quickly, say 3 to 4 to 5, the result for 4 arrives while 5 is
        // shown and is dropped, so finished is not run for it.
        GPBibleService.getChapterAudio(chapter) { ch, error, uri ->
            // ignore audio that arrives for a chapter that is no longer shown
            if (error == null && creoleChapter == ch) {
                vm.audioUrl = uri.toString()
                invalidateOptionsMenu()

                finished?.invoke()
            } else {
                // Only StorageException failures are logged; other errors and stale successes are
                // dropped silently.
                error?.let {
                    when (it) {
                        is StorageException -> {
                            // For this one error code the cause's message is logged, and nothing
                            // is logged when there is no cause; other storage errors log the
                            // exception's own message.
                            if (it.errorCode == -13030) {
                                it.cause?.let { cause ->
                                    FirebaseAnalytics.getInstance(this).logEvent("FailedToGetAudio", bundleOf(
                                        FirebaseAnalytics.Param.ITEM_ID to creoleChapter.id.toString(),
                                        FirebaseAnalytics.Param.ITEM_NAME to "${creoleChapter.book!!.get()!!.name} - ${creoleChapter.number}",
                                        FirebaseAnalytics.Param.CONTENT_TYPE to "chapter",

                                        "content" to cause.message
                                    ))
                                }
                            } else {
                                FirebaseAnalytics.getInstance(this).logEvent("FailedToGetAudio", bundleOf(
                                    FirebaseAnalytics.Param.ITEM_ID to creoleChapter.id.toString(),
                                    FirebaseAnalytics.Param.ITEM_NAME to "${creoleChapter.book!!.get()!!.name} - ${creoleChapter.number}",
                                    FirebaseAnalytics.Param.CONTENT_TYPE to "chapter",

                                    "content" to it.message
                                ))
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun updateBookmarkUi(chapter: GPChapter) {
        if (BookmarkService.isBookmarked(chapter)) {
            // Set the checked bookmark.
            binding.saveBookmarkBtn.setImageResource(R.drawable.bookmark_checked)

        } else {
            // Set the default bookmark.
            binding.saveBookmarkBtn.setImageResource(R.drawable.bookmark)
        }
    }

    /**
     * Reports the screen to Firebase Analytics under "<book name> - <number>", the same label the
     * share header and audio failure events use.
     */
    internal fun updateScreenName() {
        FirebaseAnalytics.getInstance(this).setCurrentScreen(
            this,
            "${creoleChapter.book?.get()?.name} - ${creoleChapter.number}",
            null
        )
    }

    /**
     * Resets the toolbar to zero progress and a play icon, then shows it above the bottom toolbar
     * by giving it and the verse container a bottom margin of the toolbar height. The
     * ConstraintSet is cloned from the layout resource, so every constraint not set here returns
     * to its layout-file value when applied.
     */
    @SuppressLint("WrongConstant")
    private fun showAudioToolbar(animated: Boolean = true) {
        binding.audioSeekBar.visibility = View.VISIBLE
        binding.audioAdInProgressTextView.visibility = View.GONE
        binding.progressTextView.text = getString(R.string.default_time)
        binding.audioSeekBar.progress = 0
        binding.playPauseButton.setImageResource(R.drawable.play)

        val constraintSet = ConstraintSet()
        constraintSet.clone(this@VersesActivity, R.layout.activity_verses)
        constraintSet.setMargin(R.id.audioToolbar, ConstraintSet.BOTTOM, Util.getToolBarHeight(this@VersesActivity))
        constraintSet.setMargin(R.id.versesContainer, ConstraintSet.BOTTOM, Util.getToolBarHeight(this@VersesActivity))
        constraintSet.setVisibility(binding.audioToolbar.id, ConstraintSet.VISIBLE)

        // The controls are disabled during the transition and re-enabled at its end; without
        // animation the listener is not attached and their enabled state is left as it was.
        if (animated) {
            val transition = AutoTransition()
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // While an audio ad plays, play/pause and stop stay as the ad-state collector
                    // set them.
                    binding.playPauseButton.isEnabled = !AdManager.audioAdPlaying.value
                    binding.audioSeekBar.isEnabled = true
                    binding.stopButton.isEnabled = !AdManager.audioAdPlaying.value
                }

                override fun onTransitionResume(transition: Transition) { }
                override fun onTransitionPause(transition: Transition) { }
                override fun onTransitionCancel(transition: Transition) { }

                override fun onTransitionStart(transition: Transition) {
                    binding.playPauseButton.isEnabled = false
                    binding.audioSeekBar.isEnabled = false
                    binding.stopButton.isEnabled = false
                }
            })

            TransitionManager.beginDelayedTransition(binding.versesConstraintLayout, transition)
        }

        constraintSet.applyTo(binding.versesConstraintLayout)
        // This flag drives the audio menu action, the bottom-bar layout in hideNavToolbar and
        // showNavToolbar, and restoring the player in onCreate.
        vm.playerIsActive = true
    }

    /**
     * Hides the audio toolbar and removes the bottom margins. Because the cloned set restores the
     * layout file's visible nav toolbar, that toolbar is kept gone when the action bar is hidden,
     * so full-screen mode is preserved.
     */
    @SuppressLint("WrongConstant")
    private fun hideAudioToolbar(animated: Boolean = true) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this@VersesActivity, R.layout.activity_verses)
        constraintSet.setMargin(R.id.audioToolbar, ConstraintSet.BOTTOM, 0)
        constraintSet.setMargin(R.id.versesContainer, ConstraintSet.BOTTOM, 0)
        constraintSet.setVisibility(R.id.audioToolbar, ConstraintSet.GONE)

        if (supportActionBar?.isShowing == false) {
            constraintSet.setVisibility(R.id.toolbar, ConstraintSet.GONE)
        }

        if (animated) {
            val transition = AutoTransition()
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // While an audio ad plays, play/pause and stop stay as the ad-state collector
                    // set them.
                    binding.playPauseButton.isEnabled = !AdManager.audioAdPlaying.value
                    binding.audioSeekBar.isEnabled = true
                    binding.stopButton.isEnabled = !AdManager.audioAdPlaying.value
                }

                override fun onTransitionResume(transition: Transition) { }
                override fun onTransitionPause(transition: Transition) { }
                override fun onTransitionCancel(transition: Transition) { }

                override fun onTransitionStart(transition: Transition) {
                    binding.playPauseButton.isEnabled = false
                    binding.audioSeekBar.isEnabled = false
                    binding.stopButton.isEnabled = false
                }
            })

            TransitionManager.beginDelayedTransition(binding.versesConstraintLayout, transition)
        }

        constraintSet.applyTo(binding.versesConstraintLayout)
        // Cleared here, so the next audio menu tap starts playback again.
        vm.playerIsActive = false
    }

    /**
     * Selecting -1, which matches no verse, gives the tracker a selection so the observer shows
     * the share button before any verse is chosen; the share handler drops it by keeping only keys
     * above zero.
     */
    private fun enterEditMode() {
        tracker?.select(-1)
        invalidateOptionsMenu()
    }

    /**
     * Clearing also drops the -1 key, and the share button is hidden directly as well.
     */
    private fun exitEditMode() {
        tracker?.clearSelection()
        hideShareButton()
        invalidateOptionsMenu()
    }

    /**
     * A guideline at 0.5 splits the screen between the two lists; exitSplitMode's 1.0 gives the
     * Creole list the full width and hides the English list and the divider.
     */
    private fun enterSplitMode() {
        vm.inSplitMode = true
        binding.breakGuideline.setGuidelinePercent(0.5f)
        binding.langDivider.visibility = View.VISIBLE
        binding.englishVersesRv.visibility = View.VISIBLE
    }

    private fun exitSplitMode() {
        vm.inSplitMode = false
        binding.breakGuideline.setGuidelinePercent(1.0f)
        binding.langDivider.visibility = View.GONE
        binding.englishVersesRv.visibility = View.GONE
    }

    /**
     * The share button adds one weight to the container: 4 with it shown, 3 with it gone.
     */
    internal fun showShareButton() {
        binding.toolbarmenucontainer.weightSum = 4f
        binding.shareBtn.visibility = View.VISIBLE
    }

    internal fun hideShareButton() {
        binding.toolbarmenucontainer.weightSum = 3f
        binding.shareBtn.visibility = View.GONE
    }

    /**
     * The view model flag is updated after the UI so a recreated activity re-enters the same mode.
     */
    internal fun setEditMode(isInEditMode: Boolean) {
        if (isInEditMode) {
            enterEditMode()
        } else {
            exitEditMode()
        }

        vm.isInEditMode = isInEditMode
    }

    /**
     * Slides the bottom toolbar out. With the player active, the audio toolbar stays and drops its
     * bottom margin to 0, taking the toolbar's place at the bottom edge.
     */
    private fun hideNavToolbar() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this@VersesActivity, R.layout.activity_verses)

        if (vm.playerIsActive) {
            constraintSet.setVisibility(binding.audioToolbar.id, ConstraintSet.VISIBLE)
            constraintSet.setMargin(binding.audioToolbar.id, ConstraintSet.BOTTOM, 0)
        } else {
            constraintSet.setVisibility(binding.audioToolbar.id, ConstraintSet.GONE)
        }

        constraintSet.setVisibility(binding.toolbar.id, ConstraintSet.GONE)

        val transition = Slide()
        transition.slideEdge = Gravity.BOTTOM

        TransitionManager.beginDelayedTransition(binding.versesConstraintLayout, transition)
        constraintSet.applyTo(binding.versesConstraintLayout)
    }

    /**
     * Reverse of hideNavToolbar: an active audio toolbar moves back up by the toolbar height.
     */
    internal fun showNavToolbar() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this@VersesActivity, R.layout.activity_verses)

        if (vm.playerIsActive) {
            constraintSet.setVisibility(binding.audioToolbar.id, ConstraintSet.VISIBLE)
            constraintSet.setMargin(binding.audioToolbar.id, ConstraintSet.BOTTOM, Util.getToolBarHeight(this@VersesActivity))
        } else {
            constraintSet.setVisibility(binding.audioToolbar.id, ConstraintSet.GONE)
        }

        constraintSet.setVisibility(binding.toolbar.id, ConstraintSet.VISIBLE)

        val transition = Slide()
        transition.slideEdge = Gravity.BOTTOM

        TransitionManager.beginDelayedTransition(binding.versesConstraintLayout, transition)
        constraintSet.applyTo(binding.versesConstraintLayout)
    }

    /**
     * Hides both bars when the action bar is showing and shows both otherwise, recording the
     * result in vm.isFullScreen. Without an action bar nothing changes.
     */
    private fun toggleBars() {
        supportActionBar?.let {
            if (it.isShowing) {
                vm.isFullScreen = true
                hideNavToolbar()
                it.hide()
            } else {
                vm.isFullScreen = false
                showNavToolbar()
                it.show()
            }
        }
    }

    /**
     * Places the Appodeal banner in this screen's ad container.
     */
    private fun showBanner() {
        Appodeal.setBannerViewId(R.id.ad_container_verses)
        Appodeal.show(this, Appodeal.BANNER_VIEW)
    }

    private fun hideBanner() {
        Appodeal.hide(this, Appodeal.BANNER_VIEW)
    }

    /**
     * Asks RevenueCat for the customer info. A failure is logged to analytics and leaves the
     * banner showing; on success the banner is hidden when AdManager reports ads disabled for that
     * customer.
     */
    private fun hideBannerIfAdsDisabled() {
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { error ->
                FirebaseAnalytics.getInstance(this).logEvent("GetPurchaserInfoFailed", bundleOf(
                    "content" to error.message
                ))
            },
            onSuccess = { purchaserInfo ->
                if (AdManager.adsDisabled(purchaserInfo)) {
                    hideBanner()
                }
            }
        )

    }

    /**
     * Registered with the player service on bind. Only playback status is used: STARTED swaps the
     * seek bar for the ad-in-progress text and FINISHED restores it; every other event and status
     * is ignored.
     */
    internal val audioAdCallback: IEvtavioCallback = object : IEvtavioCallback {

        override fun onAdDataAvailable(adData: EvtavioAdData) { }

        override fun onAdClicked(adUnitId: String) { }

        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) { }

        override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) { }

        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) { }

        override fun onSDKInitialized(status: InitializationStatus) { }

        override fun onAdPlaybackStatusChanged(adSequence: EvtavioAdSequence?, status: AdPlaybackStatus) {
            when (status) {
                AdPlaybackStatus.STARTED -> {
                    binding.audioSeekBar.visibility = View.GONE
                    binding.audioAdInProgressTextView.visibility = View.VISIBLE
                }
                AdPlaybackStatus.FINISHED -> {
                    binding.audioSeekBar.visibility = View.VISIBLE
                    binding.audioAdInProgressTextView.visibility = View.GONE
                }
                else -> { }
            }
        }
    }

    internal val sessionManagerListener = object: SessionManagerListener<Session> {
        // When a session starts or resumes with the player active, local audio stops, and after
        // 1000 ms the same chapter loads on Cast from the seek bar position; for example, progress
        // 45000 becomes a start time of 45000.
        override fun onSessionStarted(session: Session, sessionId: String) {
            if (vm.playerIsActive) {
                val progress = binding.audioSeekBar.progress.toLong()
                mediaControllerCompat?.transportControls?.stop()
                Handler().postDelayed({
                    startAudioPlayback(progress)
                }, 1000L)
            }
        }

        override fun onSessionStarting(session: Session) { }

        // Any failed, suspended or ended session stops playback and hides the audio toolbar
        // without animation.
        override fun onSessionStartFailed(session: Session, error: Int) {
            stopPlayback()
            hideAudioToolbar(animated = false)
        }

        override fun onSessionEnding(session: Session) { }

        override fun onSessionResuming(session: Session, sessionId: String) { }

        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            if (vm.playerIsActive) {
                val progress = binding.audioSeekBar.progress.toLong()
                mediaControllerCompat?.transportControls?.stop()
                Handler().postDelayed({
                    startAudioPlayback(progress)
                }, 1000L)
            }
        }

        override fun onSessionResumeFailed(session: Session, error: Int) {
            stopPlayback()
            hideAudioToolbar(animated = false)
        }

        override fun onSessionSuspended(session: Session, reason: Int) {
            stopPlayback()
            hideAudioToolbar(animated = false)
        }

        override fun onSessionEnded(session: Session, error: Int) {
            stopPlayback()
            hideAudioToolbar(animated = false)
        }
    }

    /**
     * Maps the remote player state onto the toolbar: playing shows pause and hides the spinner,
     * buffering and loading show the spinner, and paused shows play.
     */
    internal val remoteMediaClientCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val castContext = CastContext.getSharedInstance(this@VersesActivity)
            val sessionManager = castContext.sessionManager

            sessionManager.currentCastSession?.remoteMediaClient?.mediaStatus?.let { status ->
                when (status.playerState) {
                    MediaStatus.PLAYER_STATE_PLAYING -> {
                        binding.playPauseButton.setImageResource(R.drawable.pause)
                        binding.audioProgressBar.visibility = View.INVISIBLE
                    }
                    MediaStatus.PLAYER_STATE_BUFFERING -> {
                        binding.audioProgressBar.visibility = View.VISIBLE
                    }
                    MediaStatus.PLAYER_STATE_PAUSED -> {
                        binding.playPauseButton.setImageResource(R.drawable.play)
                    }
                    MediaStatus.PLAYER_STATE_IDLE -> {

                        // A natural finish, throttled to once per 500 ms, either advances to the
                        // next chapter with auto-play or hides the toolbar, and is logged; any
                        // other idle reason hides the toolbar.
                        sessionManager.currentCastSession?.remoteMediaClient?.let { client ->
                            if (client.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                                if (ActionTrottleManager.canTakeAction("com.example.activities.verses.autoplaynextcast", 500L)) {
                                    if (SettingManager.autoPlayNextChapter) {
                                        autoPlayNextChapter()
                                    } else {
                                        hideAudioToolbar()
                                    }

                                    Util.logChapterEvent(this@VersesActivity,
                                        creoleChapter,
                                        "ChapterAudioCastEnded"
                                    )
                                }
                            } else {
                                hideAudioToolbar()
                            }
                        }
                    }
                    MediaStatus.PLAYER_STATE_LOADING -> {
                        binding.audioProgressBar.visibility = View.VISIBLE
                    }
                    else -> { }
                }
            }
        }
    }

    /**
     * Called every 1000 ms while registered; the Cast millisecond values are narrowed to Int for
     * the seek bar and the time label.
     */
    internal val remoteMediaClientProgressCallback = RemoteMediaClient.ProgressListener { progressMs, durationMs ->
        binding.audioSeekBar.max = durationMs.toInt()
        binding.audioSeekBar.progress = progressMs.toInt()
        binding.progressTextView.text = progressMs.toInt().toTimeFormat()
    }
}
