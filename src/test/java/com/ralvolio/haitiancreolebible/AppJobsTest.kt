package com.ralvolio.haitiancreolebible

import adserver.AdServerStub
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.evtavio.sdk.SdkTestHost.waitUntil
import com.evtavio.sdk.EvtavioPlugin
import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvolio.haitiancreolebible.AppTestHost.app
import com.ralvolio.haitiancreolebible.AppTestHost.clickRow
import com.ralvolio.haitiancreolebible.AppTestHost.idle
import com.ralvolio.haitiancreolebible.AppTestHost.nextStarted
import com.ralvolio.haitiancreolebible.AppTestHost.playChapterAudio
import com.ralvolio.haitiancreolebible.AppTestHost.rowText
import com.ralvolio.haitiancreolebible.AppTestHost.start
import com.ralvolio.haitiancreolebible.AppTestHost.verses
import com.ralvolio.haitiancreolebible.AppTestHost.view
import com.ralvolio.haitiancreolebible.activities.BookmarksActivity
import com.ralvolio.haitiancreolebible.activities.BooksActivity
import com.ralvolio.haitiancreolebible.activities.ChaptersActivity
import com.ralvolio.haitiancreolebible.activities.HomeActivity
import com.ralvolio.haitiancreolebible.activities.SettingsActivity
import com.ralvolio.haitiancreolebible.activities.VersesActivity
import com.ralvolio.haitiancreolebible.fragments.SettingsFrag
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.GPBibleService
import com.ralvolio.haitiancreolebible.services.GPFirebaseMessagingService
import com.ralvolio.haitiancreolebible.services.PlayerService
import com.ralvolio.haitiancreolebible.services.RCValues
import com.ralvolio.haitiancreolebible.services.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test per app job, through the app's classes as the manifest joins them. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * Runs before every test, so no test depends on what an earlier one left in the host's shared
     * state.
     */
    @Before
    fun setUp() = AppTestHost.reset()

    @Test
    fun startSetsUpServicesSdkAndChannelsAndHomeShowsItsButtons() {
        AdServerStub.start()
        AdServerStub.clear()
        AppTestHost.restartApp()

        waitUntil { AdServerStub.received.any { "/session" in it.path } }
        val session = AdServerStub.received.first { "/session" in it.path }.body
        // The session body is passed as the failure message, so a mismatch shows the whole request
        // that was sent.
        assertTrue(session, "\"background_mode\":true" in session && "\"bundle_id\":\"${app.packageName}\"" in session)
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("default_channel", "player_channel")))

        // The home screen is started only after the session check, so the session request above
        // comes from the restart alone.
        val home = start(HomeActivity::class.java)
        assertEquals("Bib Kreyòl Ayisyen", home.title)
        val labels = listOf(R.id.openBookBtn, R.id.bookmarksBtn, R.id.randomBookBtn, R.id.configBtn)
            .map { home.view<Button>(it).text.toString() }
        assertEquals(listOf("Li Bib la", "Favori", "Yon chapit o aza", "Paramèt"), labels)
    }

    @Test
    fun homeOpensBooksThenChaptersThenTheChaptersVerses() {
        val home = start(HomeActivity::class.java)
        home.view<Button>(R.id.openBookBtn).performClick()
        val books = start(BooksActivity::class.java, nextStarted(home))
        val bookList = books.view<RecyclerView>(R.id.recyclerView)
        // Row index 1 is the second book; its text is checked after the click so the click is
        // known to have landed on that row.
        clickRow(bookList, 1)
        assertEquals("Egzòd", (bookList.getChildAt(1) as TextView).text)

        val chapters = start(ChaptersActivity::class.java, nextStarted(books))
        assertEquals("Egzòd", chapters.title)
        val chapterList = chapters.view<RecyclerView>(R.id.recyclerView)
        clickRow(chapterList, 1)
        assertEquals("Chapit 2", (chapterList.getChildAt(1) as TextView).text)

        // Each screen is started from the intent the previous one launched, so the chapter id
        // reaches the verses screen only through the list clicks.
        val verses = start(VersesActivity::class.java, nextStarted(chapters))
        assertEquals("Egzòd Ch. 2", verses.title)
        val verseList = verses.view<RecyclerView>(R.id.creoleVersesRv)
        // The data used here has three verses in Egzòd 2, against four in Jenèz 2 below, so the
        // count also shows which chapter was loaded.
        assertEquals(3, verseList.adapter!!.itemCount)
    }

    @Test
    fun versesScreenTurnsChaptersHidesItsBarsAndSplitsWithEnglish() {
        // Chapter ids take the form book-chapter, with books counted from zero and chapters from
        // one: "0-1" is shown as Jenèz Ch. 1.
        val verses = verses("0-1")
        assertEquals("Jenèz Ch. 1", verses.title)
        verses.view<Button>(R.id.nextBtn).performClick()
        assertEquals("Jenèz Ch. 2", verses.title)
        assertEquals(4, verses.view<RecyclerView>(R.id.creoleVersesRv).adapter!!.itemCount)
        verses.view<Button>(R.id.prevBtn).performClick()
        assertEquals("Jenèz Ch. 1", verses.title)

        shadowOf(verses).clickMenuItem(R.id.split_view)
        val english = verses.view<RecyclerView>(R.id.englishVersesRv)
        assertEquals(View.VISIBLE, english.visibility)
        // The English rows are read only after this idle, once the split list has been filled.
        idle(100)
        assertEquals("This is sample verse 1 of Genesis chapter 1.", rowText(english, 0, R.id.verseText).text)

        // Tapping a verse row toggles the bars: the first tap hides the action bar and toolbar,
        // and the second tap below shows them again.
        clickRow(verses.view(R.id.creoleVersesRv), 0)
        idle(1000)
        assertFalse(verses.supportActionBar!!.isShowing)
        assertEquals(View.GONE, verses.view<View>(R.id.toolbar).visibility)
        // The split stays through the bars hiding and showing again.
        assertEquals(View.VISIBLE, english.visibility)
        clickRow(verses.view(R.id.creoleVersesRv), 0)
        idle(1000)
        assertTrue(verses.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, english.visibility)
    }

    @Test
    fun randomChapterOpensAChapterOfTheBible() {
        val home = start(HomeActivity::class.java)
        home.view<Button>(R.id.randomBookBtn).performClick()
        val intent = nextStarted(home)
        assertEquals(VersesActivity::class.java.name, intent.component!!.className)
        // A null chapter here would mean the random button picked an id the Bible service cannot
        // resolve.
        assertNotNull(GPBibleService.getChapter(intent.getStringExtra(VersesActivity.KEY_CHAPTER_ID)!!))
    }

    @Test
    fun bookmarkedChapterIsListedAndOpensFromBookmarks() {
        val verses = verses("2-1")
        verses.view<ImageButton>(R.id.saveBookmarkBtn).performClick()

        val bookmarks = start(BookmarksActivity::class.java)
        val list = bookmarks.view<RecyclerView>(R.id.recyclerView)
        idle()
        // The data used here lists id "2-1" as "Jan 1".
        assertEquals("Jan 1", (list.getChildAt(0) as TextView).text)
        clickRow(list, 0)
        assertEquals("2-1", nextStarted(bookmarks).getStringExtra(VersesActivity.KEY_CHAPTER_ID))

        verses.view<ImageButton>(R.id.saveBookmarkBtn).performClick()
        // A new bookmarks screen is started so the count is read from a freshly loaded list, not
        // from the one opened above.
        assertEquals(0, start(BookmarksActivity::class.java).view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun selectedVersesAreSharedInVerseOrder() {
        val verses = verses("0-1")
        shadowOf(verses).clickMenuItem(R.id.toggle_select)
        val list = verses.view<RecyclerView>(R.id.creoleVersesRv)
        // Rows are tapped out of order, third and then first, to show that the shared text follows
        // verse order and not tap order.
        tap(list, 2)
        tap(list, 0)
        val share = verses.view<Button>(R.id.shareBtn)
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()

        // The started intent wraps the share, so the text is read from its EXTRA_INTENT; the
        // class-typed getParcelableExtra needs API 33 or later.
        val sent = nextStarted(verses).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Verses 1 and 3 come out in that order even though row 2, verse 3, was tapped first.
        assertEquals(
            "Jenez - 1\n\n1. Sa a se vèsè egzanp 1 nan Jenèz chapit 1.\n\n3. Sa a se vèsè egzanp 3 nan Jenèz chapit 1." +
                "\n\nPou kontinye li pawòl Bondye a, download app a kounye a!\n\nhttps://www.example.com/app",
            sent.getStringExtra(Intent.EXTRA_TEXT))
        // The share button hides once the share is sent.
        assertEquals(View.GONE, share.visibility)
    }

    @Test
    fun verseOfTheDayPushBecomesANotificationThatOpensTheHighlightedVerses() {
        val push = Intent(app, GPFirebaseMessagingService::class.java).putExtras(bundleOf(
            "type" to "1", "book" to "Jenez", "chapter" to "1", "verses" to "2,3",
            "notification_title" to "Vèsè du jou", "notification_body" to "Jenèz 1:2-3"))
        // The service is created and given the intent directly, so the push extras reach the app's
        // message handling without a real delivery.
        Robolectric.buildService(GPFirebaseMessagingService::class.java, push).create().startCommand(0, 1)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("default_channel", notification.channelId)
        assertEquals("Vèsè du jou", shadowOf(notification).contentTitle)
        // The notification's own pending intent is used to start Home, which must then forward the
        // chapter and the highlighted verses.
        val home = start(HomeActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals("2,3", opened.getStringExtra(VersesActivity.KEY_VERSES))
        val verses = start(VersesActivity::class.java, opened)
        val list = verses.view<RecyclerView>(R.id.creoleVersesRv)
        val primary = app.getColor(R.color.colorPrimary)
        // The verses list "2,3" marks rows 1 and 2, zero-based, in the primary colour; rows 0 and
        // 3 stay black.
        assertEquals(listOf(Color.BLACK, primary, primary, Color.BLACK),
            (0..3).map { rowText(list, it, R.id.verseText).currentTextColor })
    }

    @Test
    fun chapterAudioPlaysInThePlayerServiceWithItsNotificationUntilItEnds() {
        // With auto-play off, the service is expected to stop itself once this single chapter
        // ends.
        SettingManager.autoPlayNextChapter = false
        val (verses, service) = playChapterAudio("0-1")

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A call takes the audio focus for a while as the chapter starts: it holds until played again.
        val focus = shadowOf(service.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest
        focus.onAudioFocusChangeListener!!.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertEquals("pòz", shadowOf(notifications.allNotifications.single()).contentText)
        // The play action is sent straight to the same service instance, as the notification's
        // play button would send it.
        service.onStartCommand(Intent(PlayerService.INTENT_ACTION_MEDIA_PLAY), 0, 2)
        waitUntil { notifications.allNotifications.any { shadowOf(it).contentText == "Jwe" } }
        val playing = notifications.allNotifications.single()
        assertEquals("player_channel", playing.channelId)
        // Both action titles are checked so that the playing notification is known to offer pause
        // and stop.
        assertEquals(listOf("pòze", "Sispann"), playing.actions.map { it.title })
        assertEquals(View.VISIBLE, verses.view<View>(R.id.audioToolbar).visibility)

        // The placeholder chapter audio is short: it ends, and with auto-play off the service stops.
        waitUntil { shadowOf(service).isStoppedBySelf }
        idle(1000)
        assertEquals(View.GONE, verses.view<View>(R.id.audioToolbar).visibility)

        // With auto-play on, a next chapter that has no recording (Egzòd 2) ends it the same way.
        SettingManager.autoPlayNextChapter = true
        // The first screen's bind is in the started services too; the next start is the one wanted.
        shadowOf(app).clearStartedServices()
        // The service started for the new screen is the one whose self-stop is awaited; the first
        // service has already stopped.
        val (_, next) = playChapterAudio("1-1")
        waitUntil { shadowOf(next).isStoppedBySelf }
    }

    @Test
    fun audioAdPlaysBetweenAutoPlayedChaptersWithTheTransportDisabled() {
        AdServerStub.start()
        AdServerStub.clear()
        AppTestHost.restartApp()
        // The chapter is played only after the SDK reports a positive eCPM for the background
        // unit, so an ad can be served when the chapter ends.
        waitUntil { EvtavioPlugin.getInstance().getAdEcpm("background").amount > 0f }
        SettingManager.autoPlayNextChapter = true
        val (verses, _) = playChapterAudio("0-1")

        // Each view counts as active only when it is both enabled and shown on screen.
        val shown = listOf(R.id.prevBtn, R.id.nextBtn, R.id.audioAdInProgressTextView).map { verses.view<View>(it) }
        waitUntil { AdManager.audioAdPlaying.value }
        assertTrue(AdServerStub.received.any { "\"placement\":\"BACKGROUND\"" in it.body })
        idle()
        assertEquals(listOf(false, false, true), shown.map { it.isEnabled && it.isShown })
        waitUntil { !AdManager.audioAdPlaying.value }
        idle()
        assertEquals(listOf(true, true, false), shown.map { it.isEnabled && it.isShown })
    }

    @Test
    fun chapterAudioIsCastToTheCastDeviceUntilTheSessionEnds() {
        val verses = verses("0-1")
        // The cast route item is used only once the chapter's audio URL is known; the idle lets
        // the options menu settle first.
        waitUntil { verses.vm.audioUrl != null }
        idle(500)
        val menu = shadowOf(verses).optionsMenu
        menu.performIdentifierAction(R.id.media_route_menu_item, 0)
        idle()
        val session = CastContext.getSharedInstance(app).sessionManager.currentCastSession!!
        shadowOf(verses).clickMenuItem(R.id.audio_item)
        idle()
        val client = session.remoteMediaClient!!
        assertTrue(client.isPlaying)
        val button = verses.view<ImageButton>(R.id.playPauseButton)
        // The button's drawable tracks the remote client: pause while it plays, play once it is
        // paused.
        assertEquals(R.drawable.pause, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        idle()
        assertTrue(client.isPaused)
        assertEquals(R.drawable.play, shadowOf(button.drawable).createdFromResId)

        menu.performIdentifierAction(R.id.media_route_menu_item, 0)
        idle()
        assertNull(CastContext.getSharedInstance(app).sessionManager.currentCastSession)
        assertEquals(View.GONE, verses.view<View>(R.id.audioToolbar).visibility)
    }

    @Test
    fun settingsSwitchTheVerseOfTheDayAndAutoPlayAndOpenTheLinks() {
        // The permission is granted before the screen starts; the test then expects switching back
        // on to restore the topic subscription.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = start(SettingsActivity::class.java)
        val frag = settings.supportFragmentManager.fragments.single() as SettingsFrag
        val topics = FirebaseMessaging.getInstance()
        val verseOfTheDay = frag.findPreference<SwitchPreferenceCompat>("verse_of_the_day_enabled")!!
        // The switch starts on, so the first click turns it off; each check pairs the stored
        // setting with the topic subscription, which must move together.
        verseOfTheDay.performClick()
        idle()
        assertEquals(false to false, SettingManager.versesOfTheDayEnabled to ("verse_of_the_day" in topics.subscribedTopics))
        verseOfTheDay.performClick()
        idle()
        assertEquals(true to true, SettingManager.versesOfTheDayEnabled to ("verse_of_the_day" in topics.subscribedTopics))

        // One click is expected to leave auto-play off, so the switch starts on.
        frag.findPreference<SwitchPreferenceCompat>("auto_play_next_chapter")!!.performClick()
        assertFalse(SettingManager.autoPlayNextChapter)

        frag.findPreference<Preference>("facebook_link")!!.performClick()
        assertEquals("https://www.facebook.com/ExamplePage", shadowOf(settings).nextStartedActivity.dataString)
        frag.findPreference<Preference>("amazon_link")!!.performClick()
        assertEquals("https://www.example.com/bib", shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test
    fun removeAdsOptionIsOfferedAndBuyingItFailsWithTheStoresError() {
        val settings = start(SettingsActivity::class.java)
        val frag = settings.supportFragmentManager.fragments.single() as SettingsFrag
        idle()
        val option = frag.findPreference<Preference>("remove_ads")!!
        // The title carries the store price, so the option is built only after the product details
        // are loaded during the idle above.
        assertEquals("Remove ads - \$2.99", option.title)
        assertTrue(option.isEnabled)

        option.performClick()
        idle()
        // With no store available, the purchase fails with a toast that names the product id.
        assertEquals("No store to buy com.ralvolio.haitiancreolebible.removeads from", ShadowToast.getTextOfLatestToast())
        frag.findPreference<Preference>("restore_purchases")!!.performClick()
        idle()
        // Restoring purchases with no store leaves the option enabled, so nothing was recorded as
        // bought.
        assertTrue(option.isEnabled)
    }

    @Test
    fun homeShowsABannerAndAnInterstitialBeforeTheNextScreenAtMostOncePerTimeout() {
        val home = start(HomeActivity::class.java)
        val banner = home.view<ViewGroup>(R.id.ad_container)
        // The banner container must hold exactly one child, the ad view.
        assertEquals(1, banner.childCount)

        home.view<Button>(R.id.openBookBtn).performClick()
        assertEquals(BooksActivity::class.java.name, nextStarted(home).component!!.className)
        assertTrue(AdManager.didJustShowAds())

        // Resetting the host between the two clicks keeps the second navigation from reusing the
        // first one's state, while AdManager's timeout still holds back a second interstitial.
        AppTestHost.reset()
        home.view<Button>(R.id.configBtn).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted(home).component!!.className)
        // Inside the timeout no interstitial is shown, yet the navigation still happens.
        assertFalse(AdManager.didJustShowAds())

        // An interstitial that fails to show, which the network reports alone, lets the user on all the same.
        app.getSharedPreferences("com.ralvolio.AdManager", 0).edit().clear().commit()
        home.view<Button>(R.id.bookmarksBtn).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the customer info: the show is asked for
        // The registered callbacks are read from the network's static field and then detached, so
        // only the failure call below reaches the app and no other callback can start the next
        // screen.
        val callbacks = Appodeal::class.java.getDeclaredField("interstitialCallbacks").apply { isAccessible = true }.get(null)
        Appodeal.setInterstitialCallbacks(null)
        (callbacks as InterstitialCallbacks).onInterstitialShowFailed()
        assertEquals(BookmarksActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test
    fun rateSnackComesAfterTheSetNumberOfOpportunities() {
        // show_review_after_ops is 5: the first five visits pass, the sixth offers the review.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The setup's first resume is visit one, the four pause-resume cycles make visits two to
        // five, and none of them opens the store.
        repeat(4) { home.pause().resume(); idle() }
        assertNull(shadowOf(home.get()).nextStartedActivity)
        // This sixth resume is the one that offers the review, and the store intent can arrive
        // after background work, hence the wait.
        home.pause().resume()
        waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.example.app", shadowOf(home.get()).nextStartedActivity.dataString)
    }

    @Test
    fun remoteConfigValuesComeFromTheDefaultsFile() {
        // Each accessor reads its own type from the defaults, so a wrong type or a missing key
        // shows up here.
        assertTrue(RCValues.bool("audio_enabled"))
        assertEquals(10L, RCValues.long("audio_ad_timeout"))
        assertEquals(5, RCValues.int("show_review_after_ops"))
        assertEquals("https://www.example.com/bib", RCValues.string("bible_link"))
    }

    /** A finger's tap on the list's row: down, then up at its centre. */
    private fun tap(list: RecyclerView, position: Int) {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // the double-bang throws.
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's bounds are relative to the list, so the centre is in the list's own
        // coordinates; for example, left 0 and right 480 give x 240.
        val x = (row.left + row.right) / 2f
        val y = (row.top + row.bottom) / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up use the same time and point, so the list sees a tap with no movement and
            // no long press.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        idle()
    }
}
