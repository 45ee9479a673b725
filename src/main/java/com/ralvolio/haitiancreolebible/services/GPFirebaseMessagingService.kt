/*
 * Receives Firebase Cloud Messaging pushes and turns some of them into a system notification that
 * opens the home screen. Only messages whose data has type "1" and that also carry a notification
 * payload are shown. Every data pair is copied into the launch intent as an extra, so the home
 * activity can read it.
 */
package com.ralvolio.haitiancreolebible.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralvolio.haitiancreolebible.R
import com.ralvolio.haitiancreolebible.activities.HomeActivity

class GPFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "GPFirebaseMessagingServ"

    /**
     * Set in onCreate and read in onMessageReceived.
     */
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only messages carrying data with type "1" are shown
        if (message.data.isEmpty() || message.data["type"] != "1") {
            return
        }
        val notification: RemoteMessage.Notification? = message.notification
        // A data-only message with type "1" but no notification payload shows nothing.
        notification?.let {
            val intent = Intent(this, HomeActivity::class.java)
            // Starts the home activity in a fresh task, clearing any activities already in it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            for ((key, value) in message.data.entries) {
                intent.putExtra(key, value)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a newer push
            // replaces the extras of an older one.
            val pendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The channel id comes from resources; on Android 8 and later, a channel with that id
            // must already exist for the notification to appear.
            val notificationBuilder = NotificationCompat.Builder(
                this,
                getString(R.string.default_notification_channel_id))
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
            val builtNotification = notificationBuilder.build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager?.areNotificationsEnabled() == true) {
                // Notification id 1 is fixed, so each new push replaces the one already shown.
                notificationManager?.notify(1, builtNotification)
            } else {
                notificationManager?.notify(1, builtNotification)
            }
        }
    }
}
