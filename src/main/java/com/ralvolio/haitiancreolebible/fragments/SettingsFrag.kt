/*
 * Builds the settings screen from R.xml.prefs and attaches behavior to its entries. A
 * verse-of-the-day switch subscribes or unsubscribes the device from a Firebase Cloud Messaging
 * topic. An audio auto-play switch logs its changes to Firebase Analytics, two entries open links,
 * and RevenueCat purchase options are added once their offerings load. onCreatePreferences
 * inflates the XML before any setup helper runs, because each helper looks up its entry by key in
 * the inflated hierarchy. Enabling the verse switch may pass through a runtime permission request,
 * whose answer arrives in notificationPermissionLauncher and joins the same subscribe path.
 */
package com.ralvolio.haitiancreolebible.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.RCValues
import com.ralvolio.haitiancreolebible.services.SettingManager
import com.ralvolio.haitiancreolebible.util.Util
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith

class SettingsFrag : PreferenceFragmentCompat() {
    private val TAG = "SettingsFrag"
    final override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run first; every helper below fails its key lookup without the inflated hierarchy.
        setPreferencesFromResource(R.xml.prefs, rootKey)
        setupVerseOfTheDayEnabledPref()
        setupAutoPlayEnabledPref()
        setupFacebookLinkPref()
        setupPhysicalBookLink()
        setupInAppPurchases()
    }

    //region SetupViews
    private fun setupVerseOfTheDayEnabledPref() {
        // findPreference gives null for a missing key, and the cast to the non-null
        // SwitchPreferenceCompat then throws, as it also does for an entry of another type.
        val pref =
            findPreference<Preference?>(SettingManager.KEY_VERSE_OF_THE_DAY_ENABLED) as SwitchPreferenceCompat
        // The listener always returns true, so the preference stores the new value at once; the
        // async failure paths undo it afterwards by writing SettingManager and calling setChecked
        // themselves.
        pref.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue: Any? ->
                if (newValue is Boolean && newValue) {
                    // An already granted permission subscribes straight away; otherwise the SDK
                    // level decides between asking the user and subscribing directly.
                    if (ActivityCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.POST_NOTIFICATIONS
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        subscribeToVersesOfTheDay(pref)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The answer arrives in notificationPermissionLauncher, which subscribes on
                            // grant and switches the setting back off on denial.
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // No runtime notification permission exists before Android 13
                            subscribeToVersesOfTheDay(pref)
                        }
                    }
                } else {
                    // Reached for false and also for any non-Boolean value, both of which
                    // unsubscribe.
                    FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic(getString(R.string.topic_verse_of_the_day))
                        .addOnCompleteListener { task: Task<Void?> ->
                            if (task.isSuccessful) {
                                // The application context stays usable even if the fragment has
                                // been detached by the time the task completes.
                                val context = BibleApplication.application
                                val bundle = Bundle()
                                bundle.putString(
                                    FirebaseAnalytics.Param.CONTENT_TYPE,
                                    "setting"
                                )

                                FirebaseAnalytics.getInstance(context).logEvent("UnSubscribedFromVerseOfTheDay", bundle)
                                Log.d(
                                    TAG,
                                    "Successfully unsubscribed to ${context.getString(R.string.topic_verse_of_the_day)}"
                                )
                            } else {
                                val context = BibleApplication.application
                                Log.d(
                                    TAG,
                                    "Failed to unsubscribe to ${context.getString(R.string.topic_verse_of_the_day)} topic"
                                )
                                // Rolls the switch back on so the stored setting keeps matching
                                // the subscription that is still active; setChecked does not call
                                // the change listener, so this starts no new unsubscribe.
                                SettingManager.versesOfTheDayEnabled = true
                                pref.setChecked(true)
                            }
                        }
                }
                true
            }
    }

    private fun setupPhysicalBookLink() {
        val physicalBookPreference = findPreference<Preference>("amazon_link")!!
        physicalBookPreference.setOnPreferenceClickListener {
            // context is null once the fragment is detached, and the click is then ignored but
            // still reported as handled.
            context?.let { ctx ->
                val link = RCValues.string(RCValues.KEY_BIBLE_LINK)
                // A blank remote-config value makes the click do nothing.
                if (link.isNotBlank()) {
                    Util.openLink(ctx, link)
                }
            }
            true
        }
    }

    private fun setupFacebookLinkPref() {
        val facebookPreference = findPreference<Preference>("facebook_link")!!
        facebookPreference.setOnPreferenceClickListener {
            context?.let { ctx -> Util.openFacebook(ctx) }
            true
        }
    }

    private fun setupAutoPlayEnabledPref() {
        // A missing key or a non-switch entry makes this cast throw.
        val pref = findPreference<Preference>(SettingManager.KEY_AUTO_PLAY_NEXT_CHAPTER) as SwitchPreferenceCompat
        // Only logs an analytics event; returning true lets the switch save the value itself, and
        // newValue is cast to Boolean because a switch delivers Booleans.
        pref.setOnPreferenceChangeListener { _, newValue ->
            val event: String = if (newValue as Boolean) {
                "EnabledAudioAutoPlayNextChapter"
            } else {
                "DisabledAudioAutoPlayNextChapter"
            }
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting")
            FirebaseAnalytics.getInstance(requireContext()).logEvent(event, bundle)
            true
        }
    }

    private fun setupInAppPurchases() {
        // The !! throws if prefs has no restore_purchases entry.
        val restorePurchasesPreference = findPreference<Preference>("restore_purchases")!!
        restorePurchasesPreference.setOnPreferenceClickListener {
            // On success, findPreference yields at most one entry keyed remove_ads, and it is
            // disabled only when AdManager.adsDisabled reports ads removed for the restored
            // customer info.
            Purchases.sharedInstance.restorePurchasesWith(
                onError = { error ->
                    context?.let { ctx ->
                        Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.CONTENT, error.message)
                        FirebaseAnalytics.getInstance(ctx).logEvent("RestorePurchasesFailed", bundle)
                    }
                },
                onSuccess =  { purchaserInfo: CustomerInfo ->
                    if (AdManager.adsDisabled(purchaserInfo)) {
                        findPreference<Preference>("remove_ads")?.isEnabled = false
                    }
                }
            )
            true
        }

        // Offerings load asynchronously, so the purchase entries appear some time after the screen
        // is shown; a failure only logs an analytics event and adds nothing.
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                context?.let { ctx ->
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, error.message)
                    FirebaseAnalytics.getInstance(ctx).logEvent("GetPurchaserInfoFailed", bundle)
                }
            },
            onSuccess = { offerings: Offerings ->
                offerings.getOffering("upgrade")?.let { offering ->
                    offering.availablePackages.takeIf { it.isNotEmpty() }?.let { packages: List<Package> ->
                        val upgradePreferenceCategory: PreferenceCategory = preferenceScreen.getPreference(preferenceScreen.preferenceCount -1) as PreferenceCategory

                        // Each package in the upgrade offering becomes one entry in the screen's
                        // last preference, which is cast to PreferenceCategory, so prefs must end
                        // with a category; a missing offering or an empty package list adds
                        // nothing.
                        for (pack: Package in packages) {
                            val displayablePurchaseOption = Preference(preferenceScreen.context)
                            // For example, a product titled Remove Ads priced at $2.99 shows as
                            // "Remove Ads - $2.99".
                            displayablePurchaseOption.title = "${pack.product.title} - ${pack.product.price.formatted}"
                            displayablePurchaseOption.summary = pack.product.description
                            displayablePurchaseOption.isIconSpaceReserved = false
                            // Every generated entry shares the key remove_ads, the same key the
                            // restore handler looks up.
                            displayablePurchaseOption.key = "remove_ads"
                            displayablePurchaseOption.setOnPreferenceClickListener {
                                // activity is null after detachment; the click then starts no
                                // purchase but is still reported as handled.
                                activity?.let { act ->
                                    Purchases.sharedInstance.purchasePackageWith(
                                        act,
                                        pack,
                                        onError = { error, userCancelled ->
                                            if (!userCancelled) {
                                                // Reached only when the user did not cancel; a
                                                // cancelled purchase ends silently.
                                                Toast.makeText(act, error.message, Toast.LENGTH_LONG).show()
                                                val bundle = Bundle()
                                                bundle.putString(FirebaseAnalytics.Param.CONTENT, error.message)
                                                FirebaseAnalytics.getInstance(act).logEvent("PurchasePackageFailed", bundle)
                                            }
                                        },
                                        onSuccess = { _, purchaserInfo ->
                                            if (AdManager.adsDisabled(purchaserInfo)) {
                                                // Disables only this entry once the completed
                                                // purchase reports ads removed.
                                                displayablePurchaseOption.isEnabled = false
                                            }
                                        }
                                    )
                                }
                                true
                            }
                            // One customer-info request is made per package, so an entry whose ad
                            // removal was already bought turns disabled shortly after being added;
                            // an error only logs an event.
                            Purchases.sharedInstance.getCustomerInfoWith(
                                onError = { error ->
                                    context?.let { ctx ->
                                        val bundle = Bundle()
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT, error.message)
                                        FirebaseAnalytics.getInstance(ctx).logEvent("GetPurchaserInfoFailed", bundle)
                                    }
                                },
                                onSuccess = { purchaserInfo ->
                                    if (AdManager.adsDisabled(purchaserInfo)) {
                                        displayablePurchaseOption.isEnabled = false
                                    }
                                }
                            )
                            // Added after the listeners are set, so the entry is clickable as soon
                            // as it appears.
                            upgradePreferenceCategory.addPreference(displayablePurchaseOption)
                        }
                    }
                }
            }
        )
    }
    //endregion

    //region Permissions
    private fun subscribeToVersesOfTheDay(pref: SwitchPreferenceCompat) {
        // Both the direct path and the permission-grant path end here; on failure the switch is
        // rolled back to off.
        FirebaseMessaging.getInstance()
            .subscribeToTopic(getString(R.string.topic_verse_of_the_day))
            .addOnCompleteListener(OnCompleteListener { task: Task<Void?> ->
                if (task.isSuccessful) {
                    // The application context is used because the task may complete after the
                    // fragment is detached.
                    val context = BibleApplication.application
                    val bundle = Bundle()
                    bundle.putString(
                        FirebaseAnalytics.Param.CONTENT_TYPE,
                        "setting"
                    )
                    FirebaseAnalytics.getInstance(context)
                        .logEvent("SubscribedToVerseOfTheDay", bundle)
                    Log.d(
                        TAG,
                        "Successfully subscribed to ${context.getString(R.string.topic_verse_of_the_day)}"
                    )
                } else {
                    val context = BibleApplication.application
                    Log.d(
                        TAG,
                        "Failed to subscribe to ${context.getString(R.string.topic_verse_of_the_day)} topic"
                    )
                    // Keeps the stored flag and the visible switch in line with the failed
                    // subscription; setChecked does not trigger the change listener again.
                    SettingManager.versesOfTheDayEnabled = false
                    pref.setChecked(false)
                }
            })
    }

    /*******************************************************************************
     Notification Permission
     *******************************************************************************/
    private val notificationPermissionLauncher =
        registerForActivityResult<String, Boolean>(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            val pref =
                findPreference<Preference?>(SettingManager.KEY_VERSE_OF_THE_DAY_ENABLED) as SwitchPreferenceCompat
            // The launcher is a property initializer, so it is registered while the fragment is
            // constructed, as registerForActivityResult requires before the fragment starts.
            if (isGranted) {
                subscribeToVersesOfTheDay(pref)
            } else {
                // The change listener already stored true before the request was made, so a denial
                // has to write false back and uncheck the switch.
                SettingManager.versesOfTheDayEnabled = false
                pref.setChecked(false)
                // Shown only on denial, after the switch has been turned back off.
                Toast.makeText(
                    requireContext(),
                    "Please enable notifications permission.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    //endregion
}
