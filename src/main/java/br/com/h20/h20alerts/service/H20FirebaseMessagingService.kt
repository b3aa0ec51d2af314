/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved in UserPrefModel
 * with firstLogin set. Each incoming message is shown as a system notification that opens
 * LoginActivity when tapped.
 */
package br.com.h20.h20alerts.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.model.UserPrefModel

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class H20FirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // A null token leaves the stored token and the firstLogin flag untouched.
        if (token != null) {
            UserPrefModel.fcmToken = token
            UserPrefModel.firstLogin = true
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        val intent: Intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "H20_channel")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(message?.notification?.title)
                .setContentText(message?.notification?.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        val manager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O, and creating one with an id that
        // already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                    "H20_channel",
                    "H20_channel",
                    NotificationManager.IMPORTANCE_DEFAULT))
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        manager.notify(0, builder.build())
    }
}
