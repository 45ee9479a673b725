/*
 * Runs the app's home screen, which locks to portrait, opens the main screens from four buttons
 * and opens a verse screen when launched with book, chapter and verses extras. Each button first
 * goes through AdManager.presentInterstitial and navigates only inside its callback. The lifecycle
 * methods share the banner and the verse-of-the-day setting: onStart subscribes to the push topic
 * or asks for notification permission, onResume shows the rating snack or else a banner, and
 * onPause hides the banner. The permission launcher is created in onCreate and used later by
 * onStart.
 */
package com.ralvolio.haitiancreolebible.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.appodeal.ads.Appodeal
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.databinding.ActivityHomeBinding
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.GPBibleService
import com.ralvolio.haitiancreolebible.services.RCValues
import com.ralvolio.haitiancreolebible.services.SettingManager
import com.ralvolio.haitiancreolebible.snacks.GPRateSnack
import com.ralvolio.haitiancreolebible.util.Util
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import org.ligi.snackengage.SnackEngage

class HomeActivity : AppCompatActivity() {

    private val TAG = "HomeActivity"
    private lateinit var binding: ActivityHomeBinding
    /**
     * Assigned in onCreate, which always runs before onStart launches it.
     */
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle(R.string.title_activity_home)

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        setupClickListeners()
        // The Boolean result is ignored here; the call matters for the resolution dialog it may
        // show.
        isGooglePlayServicesAvailable(this)

        // Deep-link handling needs only GPBibleService, so it can run before the permission
        // launcher exists.
        handleIntent(intent)

        // Registration happens in onCreate because androidx refuses to register a launcher once
        // the activity has reached STARTED.
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                subscribeToVerseOfDay()
            } else {
                // Turning the setting off on denial keeps onStart from requesting the permission
                // again on every start.
                SettingManager.versesOfTheDayEnabled = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showEngageSnack()
        // Both this call and showEngageSnack get the purchase state through asynchronous
        // callbacks, so the banner may be shown and then hidden in either order.
        hideBannerIfAdsDisabled()
    }

    override fun onStart() {
        super.onStart()
        // The Play Services check runs first, so its dialog can appear even when verses of the day
        // are turned off.
        if (isGooglePlayServicesAvailable(this) && SettingManager.versesOfTheDayEnabled) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                subscribeToVerseOfDay()
            } else {
                // Below TIRAMISU nothing is requested, and this branch leaves the device
                // unsubscribed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        hideBanner();
    }

    ////////////////////////////
    // Ads

    private fun showBanner() {
        Appodeal.setBannerViewId(R.id.ad_container)
        Appodeal.show(this, Appodeal.BANNER_VIEW)
    }

    private fun hideBanner() {
        Appodeal.hide(this, Appodeal.BANNER_VIEW)
    }

    /**
     * This only hides the banner; showing it is left to showEngageSnack.
     */
    private fun hideBannerIfAdsDisabled() {
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { error ->
                FirebaseAnalytics.getInstance(this).logEvent("GetPurchaserInfoFailed", Bundle().apply {
                    putString("content", error.message)
                })
            },
            onSuccess = { purchaserInfo ->
                if(AdManager.adsDisabled(purchaserInfo)) hideBanner()
            }
        )
    }

    ////////////////////////////
    // SnackEngage

    private fun showEngageSnack() {
        if (!Util.isRunningTest()) {
            // The snack gets its threshold from the remote config value under
            // KEY_SHOW_REVIEW_AFTER_OPS.
            val snack = GPRateSnack(RCValues.int(RCValues.KEY_SHOW_REVIEW_AFTER_OPS), this)
            val hasEngaged = SnackEngage.from(this)
                .withSnack(snack)
                .build()
                .engageWhenAppropriate()

            // A banner is considered only when engageWhenAppropriate returned false, meaning no
            // snack was shown on this resume.
            if (!hasEngaged) {
                Purchases.sharedInstance.getCustomerInfoWith(
                    onError = { error ->
                        FirebaseAnalytics.getInstance(this).logEvent("GetPurchaserInfoFailed", Bundle().apply {
                            putString("content", error.message)
                        })
                    },
                    onSuccess = { purchaserInfo ->
                        if (!AdManager.adsDisabled(purchaserInfo)) showBanner()
                    }
                )
            }
        }
    }


    ////////////////////////////
    // Deeplinking

    private fun handleIntent(intent: Intent) {
        // All three extras must be present, and the book must match a book name in creoleBible
        // exactly; otherwise nothing happens.
        var chapterId: String?
        if(intent.hasExtra("book") && intent.hasExtra("chapter") && intent.hasExtra("verses")) {
            val bookName = intent.getStringExtra("book")
            val bookNumber = GPBibleService.creoleBible.books.firstOrNull { it.name == bookName }?.number
            val chapterNumber = intent.getStringExtra("chapter");
            val verses = intent.getStringExtra("verses");

            if(bookNumber != null && chapterNumber != null && verses != null) {
                // The chapter id has the form "<book number>-<chapter>", so book number 43 with
                // chapter extra "3" gives "43-3".
                chapterId = bookNumber.toString() + "-" + intent.getStringExtra("chapter")
                // If no chapter exists for that id, the deep link is dropped without any message.
                GPBibleService.getChapter(chapterId)?.let { chapter ->
                    val intent = Intent(this, VersesActivity::class.java)
                    intent.putExtra(VersesActivity.KEY_CHAPTER_ID, chapterId)
                    // The verses string is passed to VersesActivity without parsing.
                    intent.putExtra(VersesActivity.KEY_VERSES, verses)
                    FirebaseAnalytics.getInstance(this).logEvent("OpenVerseOfTheDay", Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_ID, chapterId);
                        putString(FirebaseAnalytics.Param.ITEM_NAME, verses);
                        putString(FirebaseAnalytics.Param.CONTENT_TYPE, "verses");
                    })
                    startActivity(intent)
                }
            }
        }

    }

    ////////////////////////////
    // Setup

    private fun setupClickListeners() {
        // Navigation sits inside the interstitial callback, so the new screen opens only after
        // AdManager invokes it.
        binding.openBookBtn.setOnClickListener {
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, BooksActivity::class.java)
                startActivity(intent)
            }
        }

        binding.bookmarksBtn.setOnClickListener {
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, BookmarksActivity::class.java)
                startActivity(intent)
            }
        }

        binding.randomBookBtn.setOnClickListener {
            AdManager.presentInterstitial(this) {

                // If randomChapter returns null, the button does nothing after the interstitial.
                GPBibleService.randomChapter()?.let { chapter ->
                    FirebaseAnalytics.getInstance(this).logEvent("OpenRandomChapter", Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_ID, chapter.id)
                        // The item name joins the book name and chapter number with " - ".
                        putString(FirebaseAnalytics.Param.ITEM_NAME, chapter.book!!.get()!!.name + " - " + chapter.number)
                        putString(FirebaseAnalytics.Param.CONTENT_TYPE, "chapter")
                    })
                    val intent = Intent(this, VersesActivity::class.java)
                    intent.putExtra(VersesActivity.KEY_CHAPTER_ID, chapter.id)
                    startActivity(intent)
                }

            }
        }

        binding.configBtn.setOnClickListener {
            AdManager.presentInterstitial(this) {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
        }
    }

    // Utils
    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        // Any status other than SUCCESS returns false, whether or not a dialog can be shown.
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                // The dialog is offered only for errors the user can resolve, for example by
                // updating Play Services; getErrorDialog may return null, in which case nothing is
                // shown.
                googleApiAvailability.getErrorDialog(activity, status, 2404)?.show()
            }
            return false
        }
        return true
    }

    private fun subscribeToVerseOfDay() {
        // This runs on every start while the setting is on, and the topic name comes from a string
        // resource.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_verse_of_the_day))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Successfully subscribed to ${getString(R.string.topic_verse_of_the_day)}")
                } else {
                    Log.d(
                        TAG,
                        "Failed to subscribe to ${getString(R.string.topic_verse_of_the_day)} topic"
                    )
                }
            }
    }
}
