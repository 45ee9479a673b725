/*
 * Drives the on-screen parts of an audio ad: the banner container, the countdown text and progress
 * bar, the skip, stop and raise-volume controls, and the info and report buttons. The host first
 * calls prepareForAd, which takes the views from the configuration and wires their clicks. It then
 * calls playAd, which records the ad and its timing. After that, the playback and pause events
 * this class subscribes to at construction drive what is shown. Timer ticks arrive through
 * onPostPlaybackTimer and update the countdown, and onAdPlaybackCompleted hides everything and
 * stops pending banner loads. The lambdas registered in init must later be passed to
 * unsubscribeCallbacks, which removes those same references.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.evtavio.sdk.R
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.EvtavioCompanionBanner
import com.evtavio.sdk.data.models.BannerContent
import com.evtavio.sdk.data.models.CompanionBanner
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.models.ReportAdConfiguration
import com.evtavio.sdk.data.models.RewardedBannerAdConfiguration
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.interfaces.managers.IAdPauseManager
import com.evtavio.sdk.interfaces.managers.IPlaybackTrackerCallback
import com.evtavio.sdk.interfaces.managers.IUiManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.VolumeService
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.utility.URLUtils

/**
 * Manages the user interface components of an audio advertising experience,
 * including ad-related information display, interaction buttons, and banner views.
 *
 * This class orchestrates the setup, display logic, and state of various UI elements based on the ad's lifecycle and
 * configuration. It leverages several managers to handle playback, click-through actions, and audio-related UI updates.
 */
internal class UiManager(
	val context: Context,
	private val playbackManager: PlaybackManager,
	private val amDebug: IAMDebug,
	private val clickthroughManager: ClickthroughManager,
	private val adPauseManager: IAdPauseManager,
	private val sessionRepository: SessionRepository,
	private val volumeService: VolumeService,
	private val errorHandler: ErrorHandler,
	private val imageLoader: ImageLoader = ImageLoader(context, errorHandler)
) : IUiManager, IPlaybackTrackerCallback {

	/**
	 * Each listener is called in order with the banner, its container, the ad, and then the skip
	 * button, countdown text, progress bar, report button and info icon views.
	 */
	override var onBannerDisplayed: MutableList<(CompanionBanner?, View?, InternalAudioAd?, View?, View?, View?, View?, View?) -> Unit> =
		mutableListOf()

	/**
	 * Multiplies seconds into milliseconds in playAd, and divides milliseconds back into whole
	 * seconds for the countdown text.
	 */
	private val milliToSeconds = 1000L
	/**
	 * Progress bar values are milliseconds divided by this, so 5000 ms becomes a max of 83.
	 */
	private val milliSecondsDivisor = 60

	private var skipButton: View? = null
	private var adPlayingNotice: View? = null
	private var raiseVolumeButton: View? = null
	private var stopButton: View? = null
	private var unmutePrompt: View? = null

	private var countdownText: TextView? = null
	private var adProgressBar: ProgressBar? = null

	private var adCompleted = false
	private var skippable = false
	private var bannerSize = InternalBannerSize.NO_BANNER

	private var bannerLeaderBoard: ViewGroup? = null
	private val rectangleFallbackDrawable = R.drawable.fallback_banner_rectangle
	private val leaderboardFallbackDrawable = R.drawable.fallback_banner_leaderboard

	private var bannerRectangle: ViewGroup? = null

	private var audioAd: InternalAudioAd? = null

	private var timerTotalDuration = 0L
	private var timerStartingPoint = 0L
	private var adUnitId: String? = null

	/**
	 * reportAd replaces this token in the session's report URL with the ad id.
	 */
	private val adIdPlaceholder = "{{AD_ID}}"
	private var infoIcon: ImageView? = null
	private var reportButton: Button? = null

	// Milliseconds added to the remaining time before it is shown in whole seconds
	private val timeBuffer = 900L

	/**
	 * Any exception thrown during setup is caught and recorded with code 600, including the one
	 * for an unsupported configuration type, so a bad configuration never reaches the caller. The
	 * click listeners must be set after initializeUiElements, because they attach to the views
	 * that call has just assigned.
	 */
	fun prepareForAd(configuration: AdConfiguration?, adUnitId: String) {
		try {
			adCompleted = false
			initializeUiElements(context, configuration)
			setTurnUpVolumeClickListener()
			setSkipButtonClickListener()
			setStopButtonClickListener()
			this.adUnitId = adUnitId
		} catch (exception: Exception) {
			amDebug.log("Failed to setup UI elements due to an invalid configuration.")
			errorHandler.recordError(UnknownError(600, "Failed to setup UI elements: ${exception.message}"), audioAd?.id)
		}
	}

	/**
	 * Only the configuration types handled below are accepted; any other type, including null,
	 * throws before the report buttons are set up.
	 */
	override fun initializeUiElements(context: Context, configuration: AdConfiguration?) {
		// The banner containers are always reset, but clearAllViewElements keeps the other views
		// while an ad is still set.
		bannerLeaderBoard = null
		bannerRectangle = null
		clearAllViewElements()

		when (configuration) {
			is SkippableBannerAdConfiguration -> initializeSkippableBannerUiElements(configuration)
			is RewardedBannerAdConfiguration -> initializeRewardedBannerUiElements(configuration)
			else -> throw IllegalArgumentException("Unsupported ad configuration type: $configuration")
		}

		initializeReportAd(configuration.reportAdConfiguration)
	}

	private fun initializeSkippableBannerUiElements(configuration: SkippableBannerAdConfiguration) {
		with(configuration) {
			countdownText = countdownConfiguration.countdownText
			initializeBanners(
				bannerConfiguration.bannerSize.toInternal(),
				bannerConfiguration.bannerContainer
			)
			adProgressBar = countdownConfiguration.timerFill
			this@UiManager.skipButton = configuration.skipButton

			// unmutePrompt is not taken from this configuration, so this hides whatever prompt is
			// still held from earlier.
			this@UiManager.unmutePrompt?.visibility = View.GONE
			this@UiManager.skipButton?.visibility = View.GONE
		}
	}

	private fun initializeRewardedBannerUiElements(configuration: RewardedBannerAdConfiguration) {
		with(configuration) {
			countdownText = countdownConfiguration.countdownText
			initializeBanners(
				bannerConfiguration.bannerSize.toInternal(),
				bannerConfiguration.bannerContainer
			)
			adProgressBar = countdownConfiguration.timerFill
			this@UiManager.unmutePrompt = configuration.unmutePrompt.unmutePrompt
			raiseVolumeButton = configuration.unmutePrompt.raiseVolumeButton
			stopButton = configuration.unmutePrompt.stopAdButton

			this@UiManager.unmutePrompt?.visibility = View.GONE
			stopButton?.visibility = View.GONE
		}
	}

	private fun initializeReportAd(configuration: ReportAdConfiguration) {
		infoIcon = configuration.infoIcon
		reportButton = configuration.reportAdButton

		// The interactions are wired only when both the report button and the info icon are
		// present.
		reportButton?.let { button ->
			infoIcon?.let { icon ->
				setupComponentInteractions(button, icon)
			}
		}
	}

	/**
	 * Only the container matching the size is stored, and the other stays null, so only that
	 * container is touched later.
	 */
	private fun initializeBanners(bannerSize: InternalBannerSize, container: ViewGroup?) {
		if (bannerSize == InternalBannerSize.MOBILE_LEADERBOARD) {
			this.bannerLeaderBoard = container
		} else {
			this.bannerRectangle = container
		}

		bannerLeaderBoard?.apply {
			isClickable = true
			visibility = View.GONE
		}

		bannerRectangle?.apply {
			isClickable = true
			// INVISIBLE keeps the rectangle's layout space until it is shown, while the
			// leaderboard is collapsed with GONE.
			visibility = View.INVISIBLE
		}
	}

	/**
	 * Returns early while an ad is set, so views belonging to a running ad are not dropped when
	 * the UI is set up again.
	 */
	private fun clearAllViewElements() {
		if (audioAd != null) {
			return
		}

		skipButton = null
		adPlayingNotice = null
		raiseVolumeButton = null
		stopButton = null
		unmutePrompt = null
		countdownText = null
		adProgressBar = null

	}

	/**
	 * Shows the prompt only for an ad whose placement is not SKIPPABLE and only while the pause
	 * manager holds the PhoneVolumeLowered reason; in every other case it hides the prompt.
	 */
	private fun updateUnmutePrompt() {
		if (playbackManager.audioAd == null) {
			hideUnmutePrompt()
			return
		}

		val ad = playbackManager.audioAd
		if (ad?.placement == Placement.SKIPPABLE) {
			hideUnmutePrompt()
		} else if (adPauseManager.hasPauseReason(PauseAdEnum.PhoneVolumeLowered)) {
			showUnmutePrompt()
		} else {
			hideUnmutePrompt()
		}
	}

	/**
	 * Durations are taken in seconds and stored in milliseconds, so 30 becomes 30000. A null ad
	 * gives no click-through URL, no banner and a non-skippable timer.
	 */
	fun playAd(audioAd: InternalAudioAd?, timerTotalDuration: Long, timerStartingPoint: Long) {
		this.audioAd = audioAd
		val clickThroughUrl = audioAd?.companionBanner?.clickThroughUrl
		// The click listeners read adUnitId when they are tapped, not now, so taps made after
		// completion pass null.
		setBannerImageClickListener(clickThroughUrl)
		bannerSize = audioAd?.companionBanner?.bannerSize ?: InternalBannerSize.NO_BANNER

		skippable = audioAd?.showSkipBtn ?: false
		this.timerTotalDuration = timerTotalDuration * milliToSeconds
		this.timerStartingPoint = timerStartingPoint * milliToSeconds
	}

	// Call-back listeners
	private var onPauseReasonAdded: (PauseAdEnum) -> Unit = {
		updateUnmutePrompt()
	}

	private var onPauseReasonRemoved: (PauseAdEnum) -> Unit = {
		updateUnmutePrompt()
	}

	/**
	 * Sets the first countdown value before playback starts; skippable ads count down to the skip
	 * button, and other ads show their whole duration.
	 */
	private var onAdReadyToPlay: (InternalAudioAd) -> Unit = { audioAd ->
		updateUnmutePrompt()
		this.bannerSize = audioAd.companionBanner?.bannerSize ?: InternalBannerSize.NO_BANNER
		if (audioAd.showSkipBtn) {
			setSkippableAdCountdownProgressAndText()
		} else {
			setRewardedAdCountdownProgressAndText(audioAd)
		}
	}


	/**
	 * Picks how the banner area is shown from the size recorded in playAd or onAdReadyToPlay.
	 */
	var onAdPlaybackStarted: (InternalAudioAd) -> Unit = { audioAd ->
		stopButton?.visibility = View.GONE
		skipButton?.visibility = View.GONE


		when (bannerSize) {
			InternalBannerSize.MEDIUM_RECTANGLE -> handleBanner(
				audioAd,
				bannerRectangle,
				rectangleFallbackDrawable
			)
			InternalBannerSize.MOBILE_LEADERBOARD -> handleBanner(
				audioAd,
				bannerLeaderBoard,
				leaderboardFallbackDrawable
			)
			InternalBannerSize.NO_BANNER -> handleNoBanner()
		}
	}

	private var onAdResume: () -> Unit = {
		hideUnmutePrompt()
	}

	/**
	 * Kotlin runs property initializers and init blocks in the order they are written, so these
	 * lambdas are already assigned when they are registered here.
	 */
	init {
		playbackManager.onAdResume.add(onAdResume)
		playbackManager.onAdPlaybackStarted.add(onAdPlaybackStarted)
		adPauseManager.onPauseReasonAdded.add(onPauseReasonAdded)
		adPauseManager.onPauseReasonRemoved.add(onPauseReasonRemoved)
		playbackManager.onAdReadyToPlay.add(onAdReadyToPlay)
	}

	private fun setBannerImageClickListener(clickThroughUrl: String?) {
		bannerLeaderBoard?.setOnClickListener {
			clickthroughManager.clickThrough(context, clickThroughUrl, adUnitId)
		}
		bannerRectangle?.setOnClickListener {
			clickthroughManager.clickThrough(context, clickThroughUrl, adUnitId)
		}
	}

	private fun setSkipButtonClickListener() {
		skipButton?.setOnClickListener {
			playbackManager.skipAd()
		}
	}

	private fun setTurnUpVolumeClickListener() {
		raiseVolumeButton?.setOnClickListener {
			volumeService.setMinVolume()
		}
	}

	private fun setStopButtonClickListener() {
		stopButton?.setOnClickListener {
			playbackManager.cancelAd()
		}
	}

	/**
	 * With no banner, only the playing notice and the countdown are shown.
	 */
	private fun handleNoBanner() {
		showAdPlayingNotice()
		showCountdownTimer()
	}

	private fun handleBanner(
		audioAd: InternalAudioAd,
		bannerView: ViewGroup?,
		fallbackDrawable: Int
	) {
		// The companion banner must be an EvtavioCompanionBanner. Null or any other type throws
		// here.
		val internalCompanionBanner = audioAd.companionBanner as EvtavioCompanionBanner
		if (internalCompanionBanner.backupBanner == true) {
			showFallbackBanner(bannerView, fallbackDrawable)
		} else {
			loadBannerContent(
				content = internalCompanionBanner.content,
				container = bannerView,
				fallbackDrawable = fallbackDrawable,
				onBannerShowSuccess = {
					// Notify that a banner is being displayed
					notifyBannerDisplayed(audioAd.companionBanner, bannerView, audioAd)
					// Update Report Ad button visibility
					handleReportAdButtonsVisibility()
				}
			)
		}
		// The countdown is shown whether the real content or the fallback is used.
		showCountdownTimer()
	}

	/**
	 * Does nothing unless both an ad id and an ad unit id are held, so after onAdPlaybackCompleted
	 * it no longer opens the URL.
	 */
	private fun reportAd() {
		val adId = audioAd?.id ?: return
		adUnitId ?: return

		val url = sessionRepository.adReportURL.replace(adIdPlaceholder, adId)
		URLUtils.openURL(context, url)
	}

	/**
	 * Tapping the info icon swaps it for the report button, and reporting swaps them back.
	 */
	private fun setupComponentInteractions(reportAdButton: Button, infoIcon: ImageView) {
		infoIcon.setOnClickListener {
			toggleVisibility(infoIcon, false)
			toggleVisibility(reportAdButton, true)
		}

		reportAdButton.setOnClickListener {
			reportAd()
			toggleVisibility(reportAdButton, false)
			toggleVisibility(infoIcon, true)
		}
	}

	private fun toggleVisibility(view: View, shouldShow: Boolean) {
		view.visibility = if (shouldShow) View.VISIBLE else View.GONE
	}

	/**
	 * Setting adCompleted makes later fallback and content loads return early, so an image
	 * callback that arrives late cannot show a banner again.
	 */
	fun onAdPlaybackCompleted() {
		adCompleted = true
		imageLoader.cancelPendingOperations()
		audioAd = null
		adUnitId = null

		unmutePrompt?.visibility = View.GONE
		adPlayingNotice?.visibility = View.INVISIBLE
		countdownText?.visibility = View.GONE
		adProgressBar?.visibility = View.GONE
		skipButton?.visibility = View.GONE
		bannerLeaderBoard?.visibility = View.GONE
		bannerRectangle?.visibility = View.GONE
		stopButton?.visibility = View.GONE
		reportButton?.visibility = View.GONE
		infoIcon?.visibility = View.GONE
	}

	fun unsubscribeCallbacks() {
		playbackManager.onAdResume.remove(onAdResume)
		playbackManager.onAdPlaybackStarted.remove(onAdPlaybackStarted)
		adPauseManager.onPauseReasonAdded.remove(onPauseReasonAdded)
		adPauseManager.onPauseReasonRemoved.remove(onPauseReasonRemoved)
		playbackManager.onAdReadyToPlay.remove(onAdReadyToPlay)
	}

	private fun showCountdownTimer() {
		countdownText?.visibility = View.VISIBLE
		adProgressBar?.visibility = View.VISIBLE
	}

	/**
	 * The stop button appears only when no ad is held by this class, that is before playAd or
	 * after completion.
	 */
	private fun showUnmutePrompt() {
		unmutePrompt?.visibility = View.VISIBLE
		if (audioAd == null) {
			stopButton?.visibility = View.VISIBLE
		}
	}

	private fun hideUnmutePrompt() {
		unmutePrompt?.visibility = View.GONE
		stopButton?.visibility = View.GONE
	}

	/**
	 * Values come from the session's skip delay. For 5000 ms, the text shows 5 and the bar starts
	 * full at 83 of 83.
	 */
	private fun setSkippableAdCountdownProgressAndText() {
		val timeUntilSkipAppears = sessionRepository.getTimeUntilSkipAppears()
		val startingSeconds = timeUntilSkipAppears / milliToSeconds
		countdownText?.text = startingSeconds.toString()
		adProgressBar?.max = (timeUntilSkipAppears / milliSecondsDivisor).toInt()
		adProgressBar?.progress = (timeUntilSkipAppears / milliSecondsDivisor).toInt()
	}


	private fun setRewardedAdCountdownProgressAndText(audioAd: AudioAd) {
		// The duration is truncated to a whole number, so 29.9 is shown as 29.
		countdownText?.text = audioAd.duration.toInt().toString()
	}

	private fun showAdPlayingNotice() {
		adPlayingNotice?.visibility = View.VISIBLE
	}

	/**
	 * The container's content is replaced with the fallback image and made unclickable, so a tap
	 * on it does not click through. Listeners are notified even when the container is null.
	 */
	private fun showFallbackBanner(container: ViewGroup?, fallbackDrawable: Int) {
		if (adCompleted) return

		container?.let {
			it.removeAllViews()
			it.addView(createImageView(fallbackDrawable))
			it.visibility = View.VISIBLE
			// This runs after the click listener was set, so taps on the container are no longer
			// delivered.
			it.isClickable = false
			handleReportAdButtonsVisibility()
		}

		notifyBannerDisplayed(
			bannerToNotify = audioAd?.companionBanner,
			bannerViewToNotify = container,
			audioAdToNotify = audioAd,
		)
	}

	private fun loadBannerContent(
		content: BannerContent,
		container: ViewGroup?,
		fallbackDrawable: Int,
		onBannerShowSuccess: () -> Unit
	) {
		// Skips loading once the ad has completed.
		if (adCompleted) {
			return
		}

		container?.removeAllViews()

		when (content) {
			is BannerContent.ImageContent -> loadImageBanner(
				content.imageUrl.orEmpty(),
				container,
				fallbackDrawable,
				onBannerShowSuccess
			)
			is BannerContent.HtmlContent -> loadHtmlBanner(
				content.htmlString,
				container,
				onBannerShowSuccess
			)
		}
	}

	/**
	 * The empty image view is added and shown before the download, so the container is visible
	 * while the image loads.
	 */
	private fun loadImageBanner(
		url: String,
		container: ViewGroup?,
		fallbackDrawable: Int,
		onBannerShowSuccess: () -> Unit
	) {
		val imageView = createImageView()
		container?.let {
			it.addView(imageView)
			it.visibility = View.VISIBLE
		}

		imageLoader.downloadImage(
			imageUrl = url,
			imageView = imageView,
			fallbackDrawable = fallbackDrawable,
			// On failure
			onFailure = {
				// Update the CompanionBanner to indicate the fallback has been used
				val internalCompanionBanner = audioAd?.companionBanner
				if (internalCompanionBanner is EvtavioCompanionBanner) {
					// The flag is written back onto the ad's banner, so a later handleBanner for
					// the same ad uses the fallback directly.
					internalCompanionBanner.backupBanner = true
				}
				// Show the fallback banner
				showFallbackBanner(container, fallbackDrawable)
			},
			// On success
			onSuccess = {
				onBannerShowSuccess()
			}
		)
	}

	/**
	 * Success is reported as soon as the HTML is handed to the WebView, not when the page has
	 * finished loading.
	 */
	private fun loadHtmlBanner(
		htmlContent: String,
		container: ViewGroup?,
		onBannerShowSuccess: () -> Unit
	) {
		val webView = createWebView()
		webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
		container?.let {
			it.addView(webView)
			it.visibility = View.VISIBLE
		}
		onBannerShowSuccess()
	}

	/**
	 * A value of 0 leaves the image empty for the loader to fill; Android resource ids are never
	 * 0.
	 */
	private fun createImageView(fallbackDrawable: Int = 0): ImageView {
		val imageView = ImageView(context)
		imageView.layoutParams = ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		)
		imageView.scaleType = ImageView.ScaleType.FIT_XY
		if (fallbackDrawable != 0) {
			imageView.setImageResource(fallbackDrawable)
		}
		imageView.isClickable = false
		return imageView
	}

	private fun createWebView(): WebView {
		val webView = WebView(context)
		webView.layoutParams = ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		)
		with(webView.settings) {
			javaScriptEnabled = true
			loadWithOverviewMode = true
			useWideViewPort = true
			textZoom = 100
			allowContentAccess = false
			allowFileAccess = false
			domStorageEnabled = false
		}
		webView.isVerticalScrollBarEnabled = false
		webView.isHorizontalScrollBarEnabled = false
		webView.setInitialScale(100)
		// The client captures adUnitId as it is now, unlike the banner click listeners, which read
		// it at tap time.
		webView.webViewClient = CustomWebViewClient(clickthroughManager, webView.context, adUnitId)

		// Swallow move events so the banner cannot be scrolled
		webView.setOnTouchListener { _, event ->
			event?.action == MotionEvent.ACTION_MOVE
		}

		return webView
	}

	private fun notifyBannerDisplayed(
		bannerToNotify: CompanionBanner?,
		bannerViewToNotify: View?,
		audioAdToNotify: InternalAudioAd?,
	) {
		onBannerDisplayed.forEach { callback ->
			callback(
				bannerToNotify,
				bannerViewToNotify,
				audioAdToNotify,
				skipButton,
				countdownText,
				adProgressBar,
				reportButton,
				infoIcon
			)
		}
	}

	private fun handleReportAdButtonsVisibility() {
		infoIcon?.let { toggleVisibility(it, true) }
		reportButton?.let { toggleVisibility(it, false) }
	}

	/**
	 * Routes link navigation inside an HTML banner to the click-through manager instead of loading
	 * it in the WebView.
	 */
	private class CustomWebViewClient(
		val clickthroughManager: ClickthroughManager,
		val context: Context,
		val adUnitId: String?,
	) : WebViewClient() {

		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
			request?.url?.let { url ->
				clickthroughManager.clickThrough(context, url.toString(), adUnitId)
			}
			// Returning true stops the WebView from loading the URL itself, so a request with no
			// URL is simply dropped.
			return true
		}

		/**
		 * Runs the script held in css on the page after each page load finishes.
		 */
		override fun onPageFinished(view: WebView?, url: String?) {
			val css = "document.body.style.setProperty('content-security-policy', \"default-src 'self' 'unsafe-inline'\");"
			view?.loadUrl("javascript:$css")
		}
	}

	override fun onPostPlaybackTimer(currentPosition: Long?, contentDuration: Long) {
		updateBannerUiViews(currentPosition, contentDuration)
	}

	/**
	 * With a null position nothing changes. For a skippable ad with a 5000 ms skip delay, position
	 * 3000 gives 2000 and the timer updates, while position 5200 gives -200 and the skip button
	 * appears.
	 */
	private fun updateBannerUiViews(currentPosition: Long?, duration: Long) {
		currentPosition?.let {
			val timeUntilCountdownEnds = countdownTimeLeft(currentPosition, duration)
			if (skippable) {
				// This is the same getTimeUntilSkipAppears() - currentPosition difference. Once it
				// reaches 0, the skip button is revealed and the countdown views are hidden.
				val timeUntilSkipAppears = timeUntilCountdownEnds - (duration - sessionRepository.getTimeUntilSkipAppears())
				if (timeUntilSkipAppears > 0) {
					setProgressBar(currentPosition, duration)
				} else if (skipButton?.visibility == View.GONE) {
					skipButton?.visibility = View.VISIBLE
					unmutePrompt?.visibility = View.GONE
					adProgressBar?.visibility = View.GONE
					countdownText?.visibility = View.GONE
				}
			} else {
				setProgressBar(currentPosition, duration)
			}
		}
	}

	/**
	 * For a skippable ad this returns the time left in the content. Otherwise, because it
	 * subtracts timeCompletedForAd from timerTotalDuration, it reduces to timerStartingPoint minus
	 * time, floored at 0. For example, a start of 20000 at time 4000 gives 16000. A null time
	 * gives 0.
	 */
	private fun countdownTimeLeft(time: Long?, duration: Long): Long {
		time?.let {
			return if (skippable) {
				duration - time
			} else {
				val timeCompletedForAd = (timerTotalDuration - timerStartingPoint + time)
				(timerTotalDuration - timeCompletedForAd).coerceAtLeast(0L)
			}
		}
		return 0L
	}

	private fun setProgressBar(time: Long, duration: Long) {
		try {
			val timeUntilSkipAppears = sessionRepository.getTimeUntilSkipAppears()
			val timeLeft = countdownTimeLeft(time, duration)
			if (skippable) {
				// This reduces to the skip delay minus time. With a delay of 5000 and time 3000,
				// that is 2000, which the buffer raises to 2900 and the text shows as 2.
				var startingMillis = (timeLeft - (duration - timeUntilSkipAppears))
				startingMillis += timeBuffer
				val startingSeconds = startingMillis / milliToSeconds
				countdownText?.text = startingSeconds.toString()
				adProgressBar?.max = (timeUntilSkipAppears / milliSecondsDivisor).toInt()
				// With a delay of 5000 and time 3000, this gives 83 - 50 = 33 out of 83, so the
				// bar drains toward zero.
				adProgressBar?.progress = ((timeUntilSkipAppears / milliSecondsDivisor) - (time / milliSecondsDivisor)).toInt()
			} else {
				// With 16000 ms left, this gives 16900 / 1000 = 16.
				val startingSeconds = ((timeLeft + timeBuffer) / milliToSeconds).toInt()
				countdownText?.text = startingSeconds.toString()
				adProgressBar?.max = (timerTotalDuration / milliSecondsDivisor).toInt()
				// With a start of 20000, a total of 30000 and time 4000, this gives 333 - 66 = 267
				// out of a max of 500.
				adProgressBar?.progress = ((timerStartingPoint / milliSecondsDivisor) - (time / milliSecondsDivisor)).toInt()
			}
		} catch (ex: Exception) {
			errorHandler.recordError(UnknownError(message = "UiManager: Failed to update progress bar: ${ex.message}"), audioAd?.id)
			amDebug.log("Failed to update progressbar: ${ex.message}")
		}
	}
}
