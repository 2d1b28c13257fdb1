/*
 * Registers this device for push once a session exists: the messaging token is sent to the
 * backend once per token (uploadFcmToken), when Firebase is set up.
 */
package core

import android.content.Context
import app.health.sync.uploadFcmToken
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PushRegistration {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun register(context: Context) {
        val app = context.applicationContext
        if (FirebaseApp.getApps(app).isEmpty()) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                scope.launch { uploadFcmToken(app, token) }
            }
        }
    }
}
