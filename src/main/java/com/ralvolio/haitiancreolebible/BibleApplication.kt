package com.ralvolio.haitiancreolebible

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.appodeal.ads.Appodeal
import com.evtavio.sdk.EvtavioPlugin
import com.google.firebase.FirebaseApp
import com.revenuecat.purchases.Purchases

class BibleApplication : Application() {

    companion object {
        private const val REVENUECAT_API_KEY = "revenuecat_api_key"
        private const val APPODEAL_APP_KEY = "appodeal_app_key"
        private const val EVTAVIO_API_KEY = "evtavio_api_key"

        /**
         * Set first thing in onCreate, before any service object reads it.
         */
        lateinit var application: BibleApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        application = this

        FirebaseApp.initializeApp(this)
        Purchases.configure(this, REVENUECAT_API_KEY)
        Appodeal.initialize(this, APPODEAL_APP_KEY, Appodeal.INTERSTITIAL or Appodeal.BANNER_VIEW)
        // Background mode lets PlayerService play audio ads between chapters with no ad UI.
        EvtavioPlugin.initialize(this, EVTAVIO_API_KEY, packageName, backgroundModeEnabled = true)

        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT))
            notificationManager.createNotificationChannel(NotificationChannel(
                getString(R.string.player_notification_channel_id),
                getString(R.string.player_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW))
        }
    }
}
