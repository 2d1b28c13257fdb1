/*
 * Firebase messaging: a new token is sent to the backend once per token while a session exists,
 * and a message is shown through PushNotifier with its destination.
 */
package com.selnorex.bookerfitness

import app.health.sync.uploadFcmToken
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import push.PushNotifier

class BfMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        scope.launch { uploadFcmToken(applicationContext, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        PushNotifier.send(
            this,
            message.notification?.title ?: data["title"] ?: "",
            message.notification?.body ?: data["body"] ?: "",
            destination = data["destination"],
        )
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
