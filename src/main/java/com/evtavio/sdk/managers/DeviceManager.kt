/*
 * Tracks device volume, audio focus and headphone connection during ad playback, and turns them
 * into pause reasons on the shared pause manager. The constructor subscribes to pause-reason and
 * playback-start events. prepareForAdPlay then obtains the AudioManager, registers this object as
 * a ContentObserver on system settings and an AudioDeviceCallback, and takes a first volume
 * reading. When background mode is off, each settings change reaches onChange, which recomputes
 * the volume ratio and adds or removes PhoneVolumeLowered against the current ad's threshold.
 * Focus is requested when an ad starts and is abandoned or re-requested as background pause
 * reasons come and go. unsubscribeCallbacks undoes every subscription and registration.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Handler
import android.provider.Settings

import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.managers.IAdPauseManager
import com.evtavio.sdk.interfaces.managers.IDeviceManager
import com.evtavio.sdk.interfaces.managers.IPlaybackManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IAudioFocusRequestBuilder
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.utility.AudioFocusHandlerFactory
import com.evtavio.sdk.utility.BuildVersionWrapper
import com.evtavio.sdk.utility.IAudioFocusHandler

/**
 * As a ContentObserver built on the given handler, onChange is delivered through that handler.
 */
internal class DeviceManager(
    private val context: Context,
    private val handler: Handler,
    private val amDebug: IAMDebug,
    private val buildVersionWrapper: BuildVersionWrapper,
    private val audioFocusRequestBuilder: IAudioFocusRequestBuilder,
    private val playbackManager: IPlaybackManager,
    pauseManager: IAdPauseManager,
    private val evtavioSettings: EvtavioSettings,
    private val errorHandler: ErrorHandler
) : ContentObserver(handler), IDeviceManager {

    /**
     * Created lazily by whichever of startObservingVolumeChanges, updateVolumeParameters or
     * requestAudioFocus runs first. While it is null, the volume getters fall back to cached
     * values.
     */
    private var audioManager: AudioManager? = null
    /**
     * Only startObservingVolumeChanges sets this, so focus requests before prepareForAdPlay are
     * logged and skipped.
     */
    private var changeListener: OnAudioFocusChangeListener? = null
    /**
     * Last volume as a ratio of current steps to max steps, so 6 of 15 steps gives 0.4. getVolume
     * overwrites it, and getDeviceVolume also uses it as its fallback.
     */
    private var previousDeviceVolume: Float = 0F
    /**
     * Stays 0 until startObservingVolumeChanges caches it; it serves as the fallback for both
     * volume getters.
     */
    private var maxVolume: Int = 0
    /**
     * True from onAdPlaybackStarted until releaseAudioFocusForAds. Focus-change pause reasons and
     * the background focus re-request only act while it is true.
     */
    private var isAdSequencePlaying = false
    /**
     * Becomes true only on a granted request. It becomes false only on a granted abandon or an
     * exception while requesting.
     */
    private var hasAudioFocus: Boolean = false
    /**
     * Only its id is used, as the ad reference in recorded errors; it is null before any ad
     * starts.
     */
    private var audioAd: InternalAudioAd? = null

    /**
     * Each listener receives the volume ratio on every update made while background mode is off,
     * including updates where the value is unchanged.
     */
    override var onCurrentVolumeUpdated: MutableList<(Float) -> Unit> = mutableListOf()
    private var pauseManager: IAdPauseManager

    private var audioFocusHandler: IAudioFocusHandler? = null



    /**
     * Observation is set up before the first reading, so the manager, listener and cached max
     * exist when the volume is read.
     */
    fun prepareForAdPlay(context: Context) {
        startObservingVolumeChanges(context)
        updateVolumeParameters(context)
    }

    /**
     * Rebuilt on each startObservingVolumeChanges call; the previous instance is unregistered
     * first.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null

    companion object {
        /**
         * Lives in the companion, so every instance shares it. The last matching add or remove
         * wins, so unplugging one of two connected headsets sets it false.
         */
        var isHeadphonesConnected = false
    }

    /**
     * Becomes true only when startObservingVolumeChanges gets past both of its try blocks.
     */
    private var isInitialised = false

    /**
     * Kept as a property so that unsubscribeCallbacks can remove this exact reference. It marks
     * the sequence as playing, keeps the ad for error reports and asks for transient focus.
     */
    private val onAdPlaybackStarted = { ad: InternalAudioAd ->
        isAdSequencePlaying = true
        audioAd = ad
        requestAudioFocusForAds()
    }

    /**
     * Depends on prepareForAdPlay having created changeListener.
     */
    private fun requestAudioFocusForAds() {
        if (changeListener != null) {
            requestAudioFocus(changeListener!!)
        } else
            amDebug.log("Change listener is null.")

    }

    /**
     * The flag is cleared first, so later AppInBackground removals and focus changes stop acting.
     * In background mode the abandon itself does nothing.
     */
    fun releaseAudioFocusForAds() {
        isAdSequencePlaying = false
        abandonAudioFocus(changeListener)
    }

    /**
     * Returning from the background re-reads the volume. A removed PauseMethodCalled in background
     * mode re-requests focus even when no sequence is playing. Otherwise, a removed
     * AppInBackground during a sequence takes back the focus that onAdPauseReasonAdded gave up.
     */
    private val onAdPauseReasonRemoved = { pauseAdEnum: PauseAdEnum ->
        if (pauseAdEnum == PauseAdEnum.AppInBackground)
            updateVolumeParameters(context)

        if (pauseAdEnum == PauseAdEnum.PauseMethodCalled && evtavioSettings.backgroundModeEnabled) {
            requestAudioFocus(changeListener)
        } else if (
            isAdSequencePlaying && pauseAdEnum == PauseAdEnum.AppInBackground
        )
            requestAudioFocus(changeListener)
    }

    /**
     * abandonAudioFocus acts only when background mode is off, so in background mode the focus is
     * kept while the app is away.
     */
    private val onAdPauseReasonAdded = { pauseAdEnum: PauseAdEnum ->
        if (pauseAdEnum == PauseAdEnum.AppInBackground &&
            isAdSequencePlaying && hasAudioFocus
        ) {
            abandonAudioFocus(changeListener)
        }
    }

    /**
     * Property initializers and init blocks run in declaration order. The lambda properties are
     * declared above this block, so they are already assigned when they are added here.
     */
    init {
        this.pauseManager = pauseManager
        pauseManager.onPauseReasonRemoved.add(onAdPauseReasonRemoved)
        pauseManager.onPauseReasonAdded.add(onAdPauseReasonAdded)
        playbackManager.onAdPlaybackStarted.add(onAdPlaybackStarted)
    }

    /**
     * Removal relies on the same lambda instances that init added.
     */
    fun unsubscribeCallbacks() {
        pauseManager.onPauseReasonRemoved.remove(onAdPauseReasonRemoved)
        pauseManager.onPauseReasonAdded.remove(onAdPauseReasonAdded)
        playbackManager.onAdPlaybackStarted.remove(onAdPlaybackStarted)
        context.contentResolver.unregisterContentObserver(this)
        audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
    }

    /**
     * The manager and focus handler are created only once. If getSystemService or the cast fails,
     * the error is recorded and the method returns before any registration, leaving isInitialised
     * false.
     */
    private fun startObservingVolumeChanges(context: Context) {
        try {
            if (audioManager == null) {
                audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioFocusHandler = AudioFocusHandlerFactory.createHandler(
                    audioManager!!,
                    audioFocusRequestBuilder
                )
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while initializing audio manager: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("An error occurred while initializing audio manager: ${e.message}")
            return
        }
        // notifyForDescendants is true, so any system setting change, not only volume, reaches
        // onChange. A registration from an earlier call is dropped first.
        context.contentResolver.unregisterContentObserver(this)
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            this
        )
        // Cached so the volume getters have a max to fall back on if a later read throws.
        maxVolume = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A new listener object is made on every call and replaces the earlier one.
        changeListener = OnAudioFocusChangeListener { focusChange ->
            onAudioFocusChange(focusChange)
        }
        // The old callback is unregistered first so repeated calls do not stack callbacks.
        try {
            audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
            setupAudioDeviceCallback()
            audioManager?.registerAudioDeviceCallback(audioDeviceCallback, null)
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: Failed to register device callback: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to register device callback: ${e.message}")
            // Returning here skips setting isInitialised.
            return
        }
        isInitialised = true
    }

    /**
     * Re-reads the volume so pause reasons catch up with any change made while the app lacked
     * focus.
     */
    fun onApplicationFocusRestored() {
        updateVolumeParameters(context)
    }

    /**
     * Example with threshold 0.3 and background mode off: a previous ratio of 0.5 and a reading of
     * 3 of 15 steps (0.2) adds PhoneVolumeLowered, notifies the listeners with 0.2, and then adds
     * it again because the value changed. A later reading of 6 of 15 (0.4) removes it. With
     * background mode on, only the removal at the top runs, so volume can lift a pause but never
     * cause one.
     */
    override fun updateVolumeParameters(context: Context) {
        try {
            // A failure here is only recorded. The method goes on, and getVolume then works from
            // cached values.
            if (audioManager == null) {
                audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (audioFocusHandler == null) {
                    audioFocusHandler = AudioFocusHandlerFactory.createHandler(
                        audioManager!!,
                        audioFocusRequestBuilder
                    )
                }
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while trying to get system-level service AUDIO_SERVICE: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("error while trying to get system-level service AUDIO_SERVICE: ${e.message}")
        }

        try {
            // Captured first because getVolume overwrites previousDeviceVolume.
            val previousVolume = previousDeviceVolume

            val currentVolume = getVolume()

            val volumeThresholdForCurrentAd = playbackManager.volumeThresholdForCurrentAd

            // This removal runs in both modes.
            if (currentVolume >= volumeThresholdForCurrentAd)
                pauseManager.removePauseReason(PauseAdEnum.PhoneVolumeLowered)
            if (!evtavioSettings.backgroundModeEnabled) {
                if (currentVolume < volumeThresholdForCurrentAd)
                    pauseManager.addPauseReason(PauseAdEnum.PhoneVolumeLowered)
                else if (previousVolume < volumeThresholdForCurrentAd && currentVolume >= volumeThresholdForCurrentAd) {
                    pauseManager.removePauseReason(PauseAdEnum.PhoneVolumeLowered)
                }
                // Listeners are notified before the equality check, so they also hear repeated
                // identical readings.
                onCurrentVolumeUpdated.forEach { it(currentVolume) }
                if (previousVolume == currentVolume) return

                if (currentVolume < volumeThresholdForCurrentAd) {
                    pauseManager.addPauseReason(PauseAdEnum.PhoneVolumeLowered)
                } else if (previousVolume < volumeThresholdForCurrentAd && currentVolume >= volumeThresholdForCurrentAd) {
                    pauseManager.removePauseReason(PauseAdEnum.PhoneVolumeLowered)
                }
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while detecting ad and volume state: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("An error occurred while detecting ad and volume state: ${e.message}")
        }
    }

    /**
     * Only acts in background mode. Both transient and permanent loss add PauseMethodCalled, gain
     * removes it, and other codes such as the can-duck loss are ignored. When the pause manager
     * reports that removal, onAdPauseReasonRemoved requests focus again.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (!evtavioSettings.backgroundModeEnabled) return
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isAdSequencePlaying) {
                pauseManager.addPauseReason(PauseAdEnum.PauseMethodCalled)
            }

            AudioManager.AUDIOFOCUS_LOSS ->
                if (isAdSequencePlaying) {
                    pauseManager.addPauseReason(PauseAdEnum.PauseMethodCalled)
                }

            AudioManager.AUDIOFOCUS_GAIN ->
                if (isAdSequencePlaying) {
                    pauseManager.removePauseReason(PauseAdEnum.PauseMethodCalled)
                }
        }
    }

    /**
     * Returns the volume in device steps. If the manager is missing or the read throws, it falls
     * back to the cached ratio, so 0.4 with a cached max of 15 gives 6.
     */
    private fun getDeviceVolume(): Int {
        try {
            if (audioManager != null)
                return audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while getting device volume: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to get device volume: ${e.message}")
        }
        // Fallback when the manager is missing or the read throws: the last ratio in steps.
        return Math.round(previousDeviceVolume * maxVolume)
    }

    /**
     * Falls back to the cached maxVolume, which is 0 before startObservingVolumeChanges has run.
     */
    private fun getMaxVolume(): Int {
        try {
            if (audioManager != null)
                return audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while getting device max volume: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to get volume: ${e.message}")
        }
        return maxVolume
    }

    /**
     * The division is done in Float, so a max of 0 stores NaN or Infinity rather than throwing. If
     * a getter throws, the previous ratio is kept and returned.
     */
    private fun getVolume(): Float {
        try {
            previousDeviceVolume = getDeviceVolume().toFloat() / getMaxVolume()
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while getting device volume: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to get volume: ${e.message}")
        }
        return previousDeviceVolume
    }

    /**
     * Asks for transient focus on the music stream, creating the manager and handler on demand. A
     * missing handler counts as a failed request. A non-granted result leaves hasAudioFocus as it
     * was.
     */
    override fun requestAudioFocus(changeListener: OnAudioFocusChangeListener?) {
        try {
            if(changeListener == null){
                amDebug.log("Cannot request audio focus: changeListener is null")
                return
            }
            
            if (audioFocusHandler == null) {
                // Fallback: create handler if not initialized
                if (audioManager == null) {
                    audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                }
                audioFocusHandler = AudioFocusHandlerFactory.createHandler(
                    audioManager!!,
                    audioFocusRequestBuilder
                )
            }
            
            // Use the encapsulated handler's requestAudioFocus method
            val result = audioFocusHandler?.requestAudioFocus(
                changeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
            
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true
            } else {
                amDebug.log("Failed to request audio focus, result: $result")
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while requesting audio focus: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to set audio focus: ${e.message ?: "Unknown error"}")
            hasAudioFocus = false
        }
    }

    /**
     * Does nothing in background mode or when no focus is held. Unlike requestAudioFocus, it does
     * not create a missing handler.
     */
    override fun abandonAudioFocus(changeListener: OnAudioFocusChangeListener?) {
        try {
            if (!evtavioSettings.backgroundModeEnabled) {
                if (!hasAudioFocus) return
                
                if(changeListener == null){
                    amDebug.log("Cannot abandon audio focus: changeListener is null")
                    return
                }
                if (audioFocusHandler == null) {
                    amDebug.log("Cannot abandon audio focus: audioFocusHandler is null")
                    return
                }
                
                // Use the encapsulated handler's abandonAudioFocus method
                val result = audioFocusHandler?.abandonAudioFocus(changeListener)
                    ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
                
                // A failed abandon leaves hasAudioFocus true, so a later call tries again.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = false
                } else {
                    amDebug.log("Failed to abandon audio focus, result: $result")
                }
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while abandoning audio focus: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to abandon audio focus: ${e.message ?: "Unknown error"}")
        }
    }


    /**
     * Only builds the callback object; startObservingVolumeChanges registers it.
     */
    private fun setupAudioDeviceCallback() {
        try {
            audioDeviceCallback = object : AudioDeviceCallback() {

                override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
                    for (device in addedDevices) {
                        // Only wired headphones and Bluetooth A2DP count. Other outputs, such as a
                        // wired headset with a microphone, leave the flag untouched.
                        if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        ) {
                            isHeadphonesConnected = true
                        }
                    }

                }

                override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
                    for (device in removedDevices) {
                        if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        ) {
                            // Any matching removal clears the flag, even if another matching
                            // device is still attached.
                            isHeadphonesConnected = false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            val exceptionMessage =
                "DeviceManager: error occurred while setting up audio device callback: ${e.message}"
            errorHandler.recordError(
                UnknownError(message = exceptionMessage),
                audioAd?.id
            )
            amDebug.log("Failed to find an audio device: ${e.message}")
        }
    }

    /**
     * Because of the descendant registration, this runs for any system settings change. It is
     * ignored in background mode.
     */
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        if (!evtavioSettings.backgroundModeEnabled)
            updateVolumeParameters(context)
    }

}
