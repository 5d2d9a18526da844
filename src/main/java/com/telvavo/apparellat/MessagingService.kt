package com.telvavo.apparellat

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * A received push tells the open screens to refresh their badges.
 */
class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("notificationReceived"))
    }
}
