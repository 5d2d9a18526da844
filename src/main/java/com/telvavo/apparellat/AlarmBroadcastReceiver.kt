/*
 * Turns the reminder alarm broadcast into a system notification that reopens the app at
 * SplashActivity when tapped. AppLifecycleListener schedules the broadcast with its
 * notificationAction, and this receiver ignores any other action. The notification is built first
 * and then posted through NotificationManager. On Android O and later, the channel it needs is
 * registered just before posting. Every post uses the same notification id, so a new reminder
 * replaces one still on screen.
 */
package com.telvavo.apparellat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class AlarmBroadcastReceiver : BroadcastReceiver() {

    /**
     * The builder and the channel registered on Android O and later share this id; if they
     * differed, the notification would point to a channel that does not exist.
     */
    private val channelId = "local_apparellat"

    override fun onReceive(context: Context, intent: Intent) {
        println("JRM AlarmBroadcastReceiver onReceive")
        // Verificam que l'acció sigui la de la notificació local
        if (intent.action == AppLifecycleListener.notificationAction) {

            // Intent per obrir la SplashActivity
            val intentToNotify = Intent(context, SplashActivity::class.java)
            // With CLEAR_TOP plus SINGLE_TOP, a SplashActivity already in the task has the
            // activities above it cleared and receives this intent instead of being created again.
            intentToNotify.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            //Preparam el PendingIntent.
            val goToApparellatTaskPending = PendingIntent.getActivity(context, 0, intentToNotify, PendingIntent.FLAG_UPDATE_CURRENT)

            //Preparam la notificació
            val mBuilder = NotificationCompat.Builder(context, channelId)
            // Auto-cancel removes the notification once the user taps it.
            mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(context.getString(R.string.notification_message))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_message))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS)
                .setContentIntent(goToApparellatTaskPending)
                .setContentInfo("Info")

            //Publicam la notificació
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // The safe cast yields null if the service is unavailable, and then nothing is posted.
            notificationManager?.let {
                // A partir de la versió android 8 (Android O) hem de crear un notificationChannel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Registering a channel id that already exists does not reset it, so doing
                    // this on every alarm keeps the user's settings for the channel.
                    it.createNotificationChannel(
                        NotificationChannel(channelId,
                            "Local notification", NotificationManager.IMPORTANCE_HIGH)
                    )
                    mBuilder.setChannelId(channelId)
                }
                // The fixed id 1 makes each reminder overwrite the previous one instead of
                // stacking.
                it.notify(1, mBuilder.build())
            }
        }
    }
}
