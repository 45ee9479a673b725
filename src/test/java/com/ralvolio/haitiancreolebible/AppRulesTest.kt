/*
 * Each test starts from AppTestHost.reset(), then drives real activities and services under
 * Robolectric and checks the rules the app keeps: who gets ads and the remove-ads offer, which
 * pushes and links open screens, where chapter turns stop, and how chapter audio follows on or
 * waits for an audio ad. Control goes through AppTestHost: start() builds an activity, idle() runs
 * the main looper for a given time, and nextStarted() reads the next intent the activity launched.
 * State is shared through singletons such as AdManager, SettingManager and
 * Purchases.sharedInstance. Within a test, the order matters: a setting or entitlement is changed
 * before the screen that reads it is started.
 */
package com.ralvolio.haitiancreolebible

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.SdkTestHost.waitUntil
import com.ralvolio.haitiancreolebible.AppTestHost.app
import com.ralvolio.haitiancreolebible.AppTestHost.idle
import com.ralvolio.haitiancreolebible.AppTestHost.nextStarted
import com.ralvolio.haitiancreolebible.AppTestHost.playChapterAudio
import com.ralvolio.haitiancreolebible.AppTestHost.rowText
import com.ralvolio.haitiancreolebible.AppTestHost.start
import com.ralvolio.haitiancreolebible.AppTestHost.verses
import com.ralvolio.haitiancreolebible.AppTestHost.view
import com.ralvolio.haitiancreolebible.activities.BooksActivity
import com.ralvolio.haitiancreolebible.activities.ChaptersActivity
import com.ralvolio.haitiancreolebible.activities.HomeActivity
import com.ralvolio.haitiancreolebible.activities.SettingsActivity
import com.ralvolio.haitiancreolebible.activities.VersesActivity
import com.ralvolio.haitiancreolebible.fragments.SettingsFrag
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.GPFirebaseMessagingService
import com.ralvolio.haitiancreolebible.services.SettingManager
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on: who sees ads, what opens from outside, where chapters end, what audio follows. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {

    /**
     * Runs before every test so that preferences, ad timestamps, the throttle tracker and SDK
     * instances left by earlier tests are cleared; without it, results such as the ad container
     * count would depend on the order tests run in.
     */
    @Before
    fun setUp() = AppTestHost.reset()

    @Test
    fun activeRemoveAdsEntitlementTurnsOffEveryAdAndTheOfferAndAnExpiredOneDoesNot() {
        // Test-side only: the billing stand-in's customer is unpaid until a test gives it this.
        Purchases.sharedInstance.entitlements["removeads"] = EntitlementInfo(null)
        // The entitlement is set before the home screen is built, because the ad container's child
        // count is read right after setup.
        val home = start(HomeActivity::class.java)
        assertEquals(0, home.view<ViewGroup>(R.id.ad_container).childCount)
        home.view<Button>(R.id.openBookBtn).performClick()
        // nextStarted idles 100 ms before reading, so an interstitial step would have had its
        // turn; with an active entitlement, the click must lead directly to BooksActivity.
        assertEquals(BooksActivity::class.java.name, nextStarted(home).component!!.className)
        assertFalse(AdManager.didJustShowAds())
        assertFalse(AdManager.canPlayAudioAd())
        val settings = start(SettingsActivity::class.java)
        // The settings fragment is added through a fragment transaction, so the looper must run
        // first; single() throws if there are zero fragments or more than one.
        idle()
        val frag = settings.supportFragmentManager.fragments.single() as SettingsFrag
        assertFalse(frag.findPreference<Preference>("remove_ads")!!.isEnabled)

        // The same key is overwritten with an entitlement dated at the epoch, so from here on the
        // home screen must add its one ad view again.
        Purchases.sharedInstance.entitlements["removeads"] = EntitlementInfo(Date(0))
        assertEquals(1, start(HomeActivity::class.java).view<ViewGroup>(R.id.ad_container).childCount)
        assertTrue(AdManager.canPlayAudioAd())
        // No looper time passes between these two calls, so the second one falls inside the
        // timeout that the first one started.
        assertFalse("one audio ad per audio_ad_timeout", AdManager.canPlayAudioAd())
    }

    @Test
    fun removeAdsSnackIsOfferedOnlyAfterAnInterstitialWasShown() {
        val chapters = Robolectric.buildActivity(ChaptersActivity::class.java,
            Intent(app, ChaptersActivity::class.java).putExtra(ChaptersActivity.KEY_BOOK_NAME, "Jan")).setup()
        // Four pause/resume cycles with no interstitial shown yet must not bring up the offer,
        // however many chances pass.
        repeat(4) { chapters.pause().resume(); idle() }
        assertNull(textOnScreen(chapters.get(), "Removes all ads from the app."))

        val home = start(HomeActivity::class.java)
        // No entitlement is set in this test, so opening a book from home goes through the
        // interstitial path that the snack depends on.
        home.view<Button>(R.id.openBookBtn).performClick()
        nextStarted(home)
        // show_remove_ads_snack_after_ops is 3: the fourth chance after the ad offers the purchase.
        repeat(4) { chapters.pause().resume(); idle() }
        // The !! makes the test fail at this line if no view on screen has exactly this text.
        val snack = textOnScreen(chapters.get(), "Removes all ads from the app.")!!
        assertEquals("Jan", chapters.get().title)
        assertEquals(View.VISIBLE, snack.visibility)
    }

    @Test
    fun onlyVerseOfTheDayPushesNotifyAndOnlyKnownChaptersOpen() {
        // Neither push may notify: one is type "2" even with a title, and the other is type "1"
        // with no title, book or chapter.
        for (data in listOf(bundleOf("type" to "2", "notification_title" to "t"), bundleOf("type" to "1"))) {
            val push = Intent(app, GPFirebaseMessagingService::class.java).putExtras(data)
            // Robolectric does not run a started service by itself, so the intent is delivered
            // through onStartCommand as the system would.
            Robolectric.buildService(GPFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.allNotifications.isEmpty())

        // A verse the chapter doesn't have: the chapter opens with nothing highlighted.
        val push = Intent(app, GPFirebaseMessagingService::class.java).putExtras(bundleOf(
            "type" to "1", "book" to "Jenez", "chapter" to "3", "verses" to "7", "notification_title" to "t"))
        Robolectric.buildService(GPFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        // single() requires that exactly one notification came from the complete type "1" push;
        // its content intent opens HomeActivity, which forwards to the chapter.
        val home = start(HomeActivity::class.java, shadowOf(notifications.allNotifications.single().contentIntent).savedIntent)
        val list = start(VersesActivity::class.java, shadowOf(home).nextStartedActivity).view<RecyclerView>(R.id.creoleVersesRv)
        // Rows 0 to 2 are read by adapter position, and all three must keep black text.
        assertEquals(List(3) { Color.BLACK }, (0..2).map { rowText(list, it, R.id.verseText).currentTextColor })

        val link = Intent(app, HomeActivity::class.java).putExtras(bundleOf("book" to "Levitik", "chapter" to "1", "verses" to "1"))
        // A link to Levitik 1 is expected to open nothing from home.
        assertNull(shadowOf(start(HomeActivity::class.java, link)).nextStartedActivity)
        // Android runs no further lifecycle step for an activity finished in onCreate.
        assertTrue(Robolectric.buildActivity(VersesActivity::class.java).create().get().isFinishing)

        // Egzòd 2 has no recording: the audio item stays hidden.
        val verses = verses("1-2")
        // The options menu appears only after the activity has loaded, so the test waits for it;
        // the 500 ms idle lets delayed looper work settle the audio item's visibility.
        waitUntil { shadowOf(verses).optionsMenu != null }
        idle(500)
        assertFalse(shadowOf(verses).optionsMenu.findItem(R.id.audio_item).isVisible)
    }

    @Test
    fun chapterTurnsStopAtTheBiblesEndsAndShareWantsAVerse() {
        // Chapter "0-1" is Jenèz Ch. 1, so pressing prev must leave the title unchanged; "2-2",
        // Jan Ch. 2, does the same for next.
        val first = verses("0-1")
        first.view<Button>(R.id.prevBtn).performClick()
        assertEquals("Jenèz Ch. 1", first.title)
        val last = verses("2-2")
        last.view<Button>(R.id.nextBtn).performClick()
        assertEquals("Jan Ch. 2", last.title)

        // Share with only the selection mode on and no verse chosen asks for verses instead.
        shadowOf(last).clickMenuItem(R.id.toggle_select)
        last.view<Button>(R.id.shareBtn).performClick()
        assertEquals("Tanpri chwazi vèsè", ShadowToast.getTextOfLatestToast())
        // No share chooser or other activity may start while no verse is chosen.
        assertNull(shadowOf(last).nextStartedActivity)
    }

    @Test
    fun autoPlayedNextChapterIsShownWhileItPlays() {
        // Auto-play is turned on before playback starts, so the end of Jenèz 1 moves the screen on
        // to Jenèz 2.
        SettingManager.autoPlayNextChapter = true
        val (verses, service) = playChapterAudio("0-1")
        val screen = AppTestHost.lastStarted

        waitUntil { verses.title == "Jenèz Ch. 2" }
        // Jenèz 2 has four verse rows in the test data, which shows the list was reloaded and not
        // just retitled.
        assertEquals(4, verses.view<RecyclerView>(R.id.creoleVersesRv).adapter!!.itemCount)
        assertEquals(View.VISIBLE, verses.view<View>(R.id.audioToolbar).visibility)

        // Back to Jenèz 1 and its audio: once the screen stops and starts again, it still shows what plays.
        SettingManager.autoPlayNextChapter = false
        verses.view<View>(R.id.prevBtn).performClick()
        // Waiting for the audio URL as well as the title makes sure the audio item has something
        // to play when it is clicked.
        waitUntil { verses.title == "Jenèz Ch. 1" && verses.vm.audioUrl != null }
        shadowOf(verses).clickMenuItem(R.id.audio_item)
        // The tap only records a service start, so the intent is handed to the bound service by
        // hand.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        idle(500)
        // This runs a full stop and restart of the screen; afterwards it must still show Jenèz 1,
        // the chapter being played.
        screen.pause().stop().restart().start().resume()
        idle(500)
        assertEquals("Jenèz Ch. 1", verses.title)
    }

    @Test
    fun audioAdStartingBeforeTheChapterIsReadyHoldsItAndItsTransport() {
        SettingManager.autoPlayNextChapter = false
        val (verses, service) = playChapterAudio("0-1")

        // The SDK reports the ad while the chapter still prepares and the toolbar's transition is to run.
        service.onAdPlaybackStatusChanged(null, AdPlaybackStatus.STARTED)
        // Two seconds of looper time lets the toolbar transition run while the ad is marked as
        // started.
        idle(2000)
        // While the ad plays, both play/pause and stop must stay disabled.
        assertEquals(listOf(false, false), listOf(R.id.playPauseButton, R.id.stopButton).map { verses.view<View>(it).isEnabled })
        // The chapter, about 2 s long, waits for the ad instead of playing through under it.
        val end = SystemClock.uptimeMillis() + 5000
        waitUntil { SystemClock.uptimeMillis() > end }
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Once the ad finishes, the held chapter plays to its end and the service stops itself.
        service.onAdPlaybackStatusChanged(null, AdPlaybackStatus.FINISHED)
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    private fun textOnScreen(activity: android.app.Activity, text: String): TextView? {
        fun find(v: View): TextView? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }
}
