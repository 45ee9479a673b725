package com.ralvolio.haitiancreolebible

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evtavio.sdk.EvtavioPlugin
import com.evtavio.sdk.SdkTestHost.waitUntil
import com.evtavio.sdk.managers.EvtavioPluginManager
import com.ralvolio.haitiancreolebible.activities.VersesActivity
import com.ralvolio.haitiancreolebible.services.ActionTrottleManager
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.BookmarkService
import com.ralvolio.haitiancreolebible.services.PlayerService
import com.ralvolio.haitiancreolebible.services.SettingManager
import sun.misc.Unsafe
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the app's tests share: a clean start, the main looper run on, the screens the app opens. */
object AppTestHost {
    val app: BibleApplication get() = BibleApplication.application

    /**
     * Clears what earlier tests left in the app's objects, which outlive each test's application:
     * their preferences are pointed at this test's files, their in-memory state is cleared.
     */
    fun reset() {
        setFinal(AdManager, "prefs", app.getSharedPreferences("com.ralvolio.AdManager", 0))
        setFinal(BookmarkService, "prefs", app.getSharedPreferences("com.ralvolio.BookmarkService", 0))
        setFinal(SettingManager, "prefs", PreferenceManager.getDefaultSharedPreferences(app))
        field(AdManager, "lastShowedAds").set(null, null)
        field(AdManager, "adsDisabled").set(null, false)
        AdManager.setAudioAdPlayingState(false)
        // Its times are of earlier tests' clocks, and each test's clock starts again at 100 ms.
        (field(ActionTrottleManager, "tracker").get(null) as HashMap<*, *>).clear()
        // The SDK singletons keep the application of whichever test started them.
        for (type in listOf(EvtavioPlugin::class.java, EvtavioPluginManager::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** Sets a final static field of a Kotlin object, which plain reflection refuses (test-side only). */
    private fun setFinal(owner: Any, name: String, value: Any?) {
        val f = field(owner, name)
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val base = unsafe.staticFieldBase(f)
        val offset = unsafe.staticFieldOffset(f)
        unsafe.putObject(base, offset, value)
    }

    /** Runs the app's start again after reset(), so the SDK starts for this test's application. */
    fun restartApp() = app.onCreate()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The controller of the activity start() opened last, for a test that stops and starts it again. */
    lateinit var lastStarted: ActivityController<*>

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().also { lastStarted = it }.get().also { idle() }

    /** The next screen the activity opened, after the interstitial step had its turn. */
    fun nextStarted(activity: Activity): Intent {
        idle(100)
        return shadowOf(activity).nextStartedActivity
    }

    fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /** Clicks the list's row at the position, once the list is laid out. */
    fun clickRow(list: RecyclerView, position: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun verses(chapterId: String) =
        start(VersesActivity::class.java, Intent(app, VersesActivity::class.java).putExtra(VersesActivity.KEY_CHAPTER_ID, chapterId))

    fun rowText(list: RecyclerView, position: Int, id: Int): TextView =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)!!

    /**
     * Opens the chapter, taps its audio item and gives the start to the player service, leaving
     * the main looper for the caller to run: the chapter is still preparing on return.
     */
    fun playChapterAudio(chapterId: String): Pair<VersesActivity, PlayerService> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(PlayerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), service.get().onBind(null))
        val verses = verses(chapterId)
        waitUntil { verses.vm.audioUrl != null }
        idle(500)
        shadowOf(verses).clickMenuItem(R.id.audio_item)
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        return verses to service.get()
    }
}
